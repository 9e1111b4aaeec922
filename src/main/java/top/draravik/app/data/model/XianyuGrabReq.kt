package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 抢购请求 */
@Serializable
data class XianyuGrabReq(
    val tier_id: String,
)
