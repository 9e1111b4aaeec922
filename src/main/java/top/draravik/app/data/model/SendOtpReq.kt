package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// ── 发送验证码请求 ───────────────────────────────────────────
@Serializable
data class SendOtpReq(
    val email: String,
    val captcha_token: String,
)
