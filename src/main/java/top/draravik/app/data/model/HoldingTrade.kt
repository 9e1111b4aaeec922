/*
 * Holds one trade record linked to a holding through holding_id, serialized with
 * kotlinx.serialization.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes.
 */
@Serializable
data class HoldingTrade(
    val id: Long = 0,
    val holding_id: Long = 0,
    val bank_code: String = "",
    val side: String = "",
    val price: Double = 0.0,
    val quantity_g: Double = 0.0,
    val trade_date: String? = null,
    val trade_time: String? = null,
    val created_at: String? = null
)
