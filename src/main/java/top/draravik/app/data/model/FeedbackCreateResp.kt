/*
 * Serializable result of creating feedback; defaults let absent fields decode.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCreateResp(
    val success: Boolean = false,
    val issue_id: Long? = null,
    val message: String? = null
)
