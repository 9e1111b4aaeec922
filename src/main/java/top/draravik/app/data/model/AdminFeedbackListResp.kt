/*
 * Serializable admin feedback list response holding issues, pagination and status options; each
 * field has a default, so absent JSON keys still decode.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFeedbackListResp(
    val issues: List<AdminFeedbackIssue> = emptyList(),
    val pagination: AdminPagination = AdminPagination(),
    val status_options: Map<String, String> = emptyMap(),
)
