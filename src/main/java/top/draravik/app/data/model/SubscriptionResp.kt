/*
 * Wraps an optional Subscription; a missing key decodes to null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResp(
    val subscription: Subscription? = null,
)
