package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 图形验证码校验通过后换到的一次性令牌 */
@Serializable
data class CaptchaToken(val token: String = "")
