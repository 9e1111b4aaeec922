/*
 * Serializable login payload: email and code are required, while the invite code is optional and
 * defaults to null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(
    val email: String,
    val code: String,
    val invite_code: String? = null,
)
