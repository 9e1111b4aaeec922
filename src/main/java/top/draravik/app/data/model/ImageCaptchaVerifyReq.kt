/*
 * Holds a captcha id and code as two required strings, serializable with kotlinx.serialization.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ImageCaptchaVerifyReq(
    val captchaId: String,
    val code: String,
)
