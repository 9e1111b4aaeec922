/*
 * Decoded send result; a missing success field reads as false and a missing message as null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSendResp(
    val success: Boolean = false,
    val message: FeedbackMessage? = null
)
