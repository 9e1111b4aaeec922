/*
 * Serializable record of one image linked to a feedback issue by issue_id; every field has a
 * default, so JSON missing any key still decodes.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFeedbackImage(
    val id: Long = 0,
    val issue_id: Long = 0,
    val image_url: String = "",
    val mime_type: String? = null,
    val file_size: Long? = null,
    val created_at: String? = null,
)
