package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * 运维：补偿日志。
 *
 * 字段：id / scope / days / note / target_count / email_sent / email_failed /
 *        operator_email / created_at。
 */
@Serializable
data class AdminCompensationLog(
    val id: Int = 0,
    val scope: String = "",
    val days: Int = 0,
    val note: String? = null,
    val target_count: Int = 0,
    val email_sent: Int = 0,
    val email_failed: Int = 0,
    val operator_email: String? = null,
    val created_at: String? = null,
)
