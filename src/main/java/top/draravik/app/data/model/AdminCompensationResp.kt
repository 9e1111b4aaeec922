/*
 * Serializable admin compensation result; defaults let responses with missing fields still decode.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCompensationResp(
    val message: String? = null,
    val count: Int = 0,
    val scope: String = "",
    val days: Int = 0,
    val preview: List<AdminCompensationPreviewUser> = emptyList()
)
