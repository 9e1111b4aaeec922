/*
 * Serializable payload with required content text; images falls back to an empty list when
 * omitted.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCreateReq(
    val content: String,
    val images: List<String> = emptyList(),
)
