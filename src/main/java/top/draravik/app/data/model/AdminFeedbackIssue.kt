/*
 * Describes one admin-side feedback issue as a kotlinx-serializable record; every property has a
 * default, so keys missing from the input decode to empty strings, zero or null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFeedbackIssue(
    val id: Long = 0,
    val user_id: String = "",
    val email: String = "",
    val status: String = "pending",
    val status_label: String? = null,
    val content: String = "",
    val content_preview: String = "",
    val admin_note: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val image_count: Int = 0,
    val user_unread: Int = 0,
    val admin_unread: Int = 0,
    val last_message_at: String? = null,
    val last_message_preview: String? = null
)
