/*
 * Serializable wrapper for feedback issues; absent issues decode to an empty list.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserFeedbackListResp(
    val issues: List<AdminFeedbackIssue> = emptyList(),
)
