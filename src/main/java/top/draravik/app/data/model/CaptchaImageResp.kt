/*
 * Holds a captcha response from JSON; absent keys default to false or null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaImageResp(
    val success: Boolean = false,
    val captchaId: String? = null,
    val svg: String? = null,
)
