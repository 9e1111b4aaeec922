/*
 * Carries an admin action result read via kotlinx.serialization; every field has a default, so
 * absent keys still decode.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminActionResp(
    val success: Boolean = false,
    val message: String? = null,
    val expires_at: String? = null,
    val key_code: String? = null
)
