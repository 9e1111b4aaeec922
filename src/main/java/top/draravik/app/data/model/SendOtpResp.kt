/*
 * Holds a serializable success flag and optional message; absent keys decode to false and null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendOtpResp(
    val success: Boolean = false,
    val message: String? = null
)
