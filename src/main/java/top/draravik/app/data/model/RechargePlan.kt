package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// ── 充值套餐定义 ───────────────────────────────────────────
@Serializable
data class RechargePlan(
    val id: String = "",
    val name: String = "",
    val days: Int = 0,
    val price: Double = 0.0,
    val tier_name: String = "",   // 等级名称
)
