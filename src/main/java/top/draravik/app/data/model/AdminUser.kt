/*
 * Serializable user record where every field has a default, so decoding input that leaves out any
 * field still succeeds.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUser(
    val id: String = "",
    val email: String = "",
    val role: String = "user",
    val created_at: String? = null,
    val last_login_at: String? = null,
    val is_active: Boolean? = null,
    val expires_at: String? = null,
    val alert_count: Int = 0
)
