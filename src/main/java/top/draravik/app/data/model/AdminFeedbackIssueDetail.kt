/*
 * Holds one feedback issue, including its images, as a kotlinx-serializable value.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to it: status becomes pending and
 * nullable fields become null.
 */
@Serializable
data class AdminFeedbackIssueDetail(
    val id: Long = 0,
    val user_id: String = "",
    val email: String = "",
    val status: String = "pending",
    val status_label: String? = null,
    val content: String = "",
    val admin_note: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val images: List<AdminFeedbackImage> = emptyList()
)
