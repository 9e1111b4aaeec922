/*
 * Serializable monthly profit-and-loss response; every field has a default, so missing keys decode
 * to zero or empty values.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DailyPnlResp(
    val year: Int = 0,
    val month: Int = 0,
    val today: String = "",
    val days: List<DayPnl> = emptyList(),
    val holdings: List<HoldingBrief> = emptyList(),
)
