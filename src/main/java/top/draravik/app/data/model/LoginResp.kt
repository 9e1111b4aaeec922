/*
 * Login result decoded from JSON; absent keys fall back to false or null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val success: Boolean = false,
    val token: String? = null,
    val user: UserBrief? = null,
    val is_new_user: Boolean = false,
)
