/*
 * One day's profit-and-loss entry with its detail rows; defaults let any key be absent when
 * decoding.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DayPnl(
    val date: String = "",
    val day: Int = 0,           // 号数
    val pnl: Double? = null,    // null=无数据
    val is_today: Boolean = false,
    val details: List<DayPnlDetail> = emptyList()
)
