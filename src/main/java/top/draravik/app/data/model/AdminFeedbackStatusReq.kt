/*
 * Serializable request with a required status string; admin_note may be omitted and then stays
 * null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFeedbackStatusReq(
    val status: String,
    val admin_note: String? = null,
)
