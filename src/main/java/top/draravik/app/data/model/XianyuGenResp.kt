package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 生成响应 */
@Serializable
data class XianyuGenResp(
    val success: Boolean = false,
    val error: String? = null,
    val count: Int = 0,
    val tier_id: String = "",
    val label: String = "",
)
