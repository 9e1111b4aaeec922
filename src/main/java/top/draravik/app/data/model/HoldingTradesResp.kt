/*
 * Holds one holding's id, bank code and name, and its list of trades, as a serializable record.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing on decode become zero, an empty string or an empty
 * list.
 */
@Serializable
data class HoldingTradesResp(
    val holding_id: Long = 0,
    val bank_code: String = "",
    val bank_name: String = "",
    val trades: List<HoldingTrade> = emptyList(),
)
