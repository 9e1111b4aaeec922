/*
 * Serializable trial-claim result; fields absent from the input take defaults, so days becomes 15.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ClaimTrialResp(
    val success: Boolean = false,
    val message: String? = null,
    val days: Int = 15,
    val expires_at: String? = null
)
