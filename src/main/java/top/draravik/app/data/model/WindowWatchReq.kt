/*
 * Serializable window-watch request; no field has a default, so each must be supplied.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WindowWatchReq(
    val enabled: Boolean,
    val hours: List<Int>, // 只存小时整数
    val interval_minutes: Int,
    val bank: String
)
