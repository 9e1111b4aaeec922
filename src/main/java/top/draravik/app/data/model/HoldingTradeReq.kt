package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 记录一笔交易：side 为 buy / sell，trade_at 为 "yyyy-MM-dd HH:mm:ss" */
@Serializable
data class HoldingTradeReq(
    val side: String,
    val price_cny_per_g: Double,
    val quantity_g: Double,
    val trade_at: String? = null,
)
