/*
 * Serializable request holding a tier id and a count, which defaults to ten when omitted.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class XianyuGenReq(val tier_id: String, val count: Int = 10)
