/*
 * Holds the reward in days for each invite, defaulting to 7 when the field is absent.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteConfig(
    val reward_days: Int = 7
)
