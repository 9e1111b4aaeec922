/*
 * One snapshot of server CPU, memory, disk and certificate readings; property names are the
 * serialized keys.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode: missing CPU and memory figures become zero, while most disk and
 * certificate details stay null.
 */
@Serializable
data class AdminSystemMetrics(
    val cpu_percent: Double = 0.0,
    val memory_percent: Double = 0.0,
    val memory_used_bytes: Long = 0,
    val memory_total_bytes: Long = 0,
    val disk_percent: Double? = null,
    val disk_used_bytes: Long? = null,
    val disk_total_bytes: Long? = null,
    val disk_mount: String = "/",
    val cert_domain: String = "",
    val cert_issuer: String? = null,
    val cert_not_after: String? = null,
    val cert_days_left: Int? = null,
    val queried_at: String? = null,
)
