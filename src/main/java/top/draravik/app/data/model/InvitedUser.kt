/*
 * Serializable invitee record; each field has a default, so missing keys decode to empty, zero or
 * null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InvitedUser(
    val email: String = "",
    val reward_days: Int = 0,
    val awarded_at: String? = null,
)
