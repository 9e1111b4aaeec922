/*
 * Serializable payment details such as the QR string, payment type and expiry; every field has a
 * default, so missing fields decode without error.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayInfo(
    val qr: String = "",
    val aoid: String? = null,
    val pay_type: String = "alipay",
    val expire_in: Int = 7200,
    val open_url: String? = null,
)
