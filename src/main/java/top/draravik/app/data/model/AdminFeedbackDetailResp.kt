/*
 * Serializable response carrying an optional feedback issue and string-keyed status options,
 * either of which may be absent from the JSON.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFeedbackDetailResp(
    val issue: AdminFeedbackIssueDetail? = null,
    val status_options: Map<String, String> = emptyMap(),
)
