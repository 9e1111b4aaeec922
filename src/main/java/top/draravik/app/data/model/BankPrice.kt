package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// 银行报价数据模型
@Serializable
data class BankPrice(
    val name: String = "",
    val lastPrice: Double = 0.0,
    val highPrice: Double = 0.0,
    val lowPrice: Double = 0.0,
    val lastChangeAt: Long = 0L,
    val unchangedMs: Long? = null
)
