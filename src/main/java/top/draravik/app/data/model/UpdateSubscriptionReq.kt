/*
 * Serializable request body carrying bank names, optional price bounds that default to null and a
 * cooldown that defaults to six hours.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSubscriptionReq(
    val banks: List<String>,
    val low_price: Double? = null,
    val high_price: Double? = null,
    val cooldown_hours: Int = 6
)
