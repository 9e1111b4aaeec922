/*
 * Holds user, subscription and trial details; each is null when absent.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MeResp(
    val user: UserBrief? = null,
    val subscription: Subscription? = null,
    val trial: TrialInfo? = null,
)
