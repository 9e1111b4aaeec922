/*
 * Serializable feedback message linked by issue_id; absent fields decode to defaults, so a missing
 * sender_role becomes "user".
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackMessage(
    val id: Long = 0,
    val issue_id: Long = 0,
    val sender_role: String = "user",
    val sender_id: String = "",
    val content: String = "",
    val created_at: String? = null
)
