/*
 * Serializable user summary whose id, email and role fields each decode as an empty string when
 * missing.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserBrief(
    val id: String = "",
    val email: String = "",
    val role: String = ""
)
