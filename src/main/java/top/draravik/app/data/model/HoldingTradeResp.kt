package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HoldingTradeResp(val message: String? = null, val holding: Holding? = null)
