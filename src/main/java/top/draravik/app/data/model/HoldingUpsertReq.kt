package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 创建/编辑持仓请求体；新增必填 bank_code；编辑时也必须提供 */
@Serializable
data class HoldingUpsertReq(
    val bank_code: String,
    val avg_price: Double,
    val quantity_g: Double,
    val total_cost: Double? = null,
)
