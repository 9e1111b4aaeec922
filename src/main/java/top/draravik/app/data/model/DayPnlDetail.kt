/*
 * Serializable per-bank record of quantity_g, open, close and pnl; every field has a default, so
 * missing keys decode as empty strings or zero.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DayPnlDetail(
    val bank_code: String = "",
    val bank_name: String = "",
    val quantity_g: Double = 0.0,
    val open: Double = 0.0,
    val close: Double = 0.0,
    val pnl: Double = 0.0,
)
