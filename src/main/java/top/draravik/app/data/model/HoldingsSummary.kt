package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** Aggregated holdings summary stats */
@Serializable
data class HoldingsSummary(
    val total_cost: Double = 0.0,
    val market_value: Double = 0.0,
    val total_pnl: Double = 0.0,
    val daily_pnl: Double = 0.0,
    val total_pct: Double? = null
)
