/*
 * Describes one holding as a serializable value: a required id, cost and quantity figures, and
 * optional price, market-value and profit-and-loss figures.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; any other missing key takes its default (empty string, 0.0
 * or null). The serialized keys are the snake_case property names as written.
 */
@Serializable
data class Holding(
    val id: Long,
    val bank_code: String = "",
    val bank_name: String = "",
    val avg_price: Double = 0.0,
    val total_cost: Double = 0.0,
    val quantity_g: Double = 0.0,
    val current_price: Double? = null,
    val day_open: Double? = null,
    val market_value: Double? = null,
    val total_pnl: Double? = null,
    val total_pct: Double? = null,
    val daily_pnl: Double? = null,
    val daily_pct: Double? = null,
    val created_at: String? = null,
    val updated_at: String? = null
)
