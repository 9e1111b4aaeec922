package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// ── 充值套餐列表响应 ─────────────────────────────────────────
@Serializable
data class RechargePlansResp(
    val plans: List<RechargePlan> = emptyList()
)
