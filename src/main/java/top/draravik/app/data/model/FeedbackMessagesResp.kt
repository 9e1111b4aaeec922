/*
 * Holds a decoded feedback thread; any field absent from the JSON falls back to zero, an empty
 * list or null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackMessagesResp(
    val issue_id: Long = 0,
    val messages: List<FeedbackMessage> = emptyList(),
    val status: String? = null,
    val user_email: String? = null
)
