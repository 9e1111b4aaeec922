package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * 补偿日志的列表响应：`{ success, logs: [...] }`。
 */
@Serializable
data class AdminCompensationLogsResp(
    val success: Boolean = false,
    val logs: List<AdminCompensationLog> = emptyList(),
)
