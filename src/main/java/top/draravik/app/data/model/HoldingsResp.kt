package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 持仓列表与汇总 */
@Serializable
data class HoldingsResp(
    val holdings: List<Holding> = emptyList(),
    val summary: HoldingsSummary = HoldingsSummary(),
)
