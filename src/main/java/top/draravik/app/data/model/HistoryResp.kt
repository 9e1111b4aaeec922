/*
 * Decodes chart history of candles plus chart type, period and bank; any absent field takes its
 * default.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResp(
    val candles: List<Candle> = emptyList(),
    val type: String = "line",
    val period: String = "",
    val bank: String = "",
)
