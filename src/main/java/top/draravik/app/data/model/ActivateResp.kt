/*
 * Serializable activation result where every property has a default, so keys absent from the input
 * take those defaults when decoded.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResp(
    val success: Boolean = false,
    val message: String? = null,
    val expires_at: String? = null,
    val tier_name: String? = null,
    val duration_days: Int? = null
)
