/*
 * One stock row: tier name, duration in days, and the available and just-grabbed counts.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to an empty string or zero.
 */
@Serializable
data class XianyuStockRow(
    val tier_name: String = "",
    val duration_days: Int = 0,
    val available: Int = 0,
    val just_grabbed: Int = 0,
)
