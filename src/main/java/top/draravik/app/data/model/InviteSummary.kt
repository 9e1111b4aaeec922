/*
 * Carries invite code, link, reward-day totals and invited users; defaults let decoding succeed
 * when keys are missing.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteSummary(
    val invite_code: String = "",
    val invite_link: String = "",
    val total_reward_days: Int = 0,
    val reward_days_per_invite: Int = 7,
    val invited_users: List<InvitedUser> = emptyList()
)
