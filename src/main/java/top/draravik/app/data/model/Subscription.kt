/*
 * Carries subscription state as a serializable value with a default for every property, so absent
 * JSON keys decode as inactive, with no banks and a six-hour cooldown.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val is_active: Boolean = false,
    val expires_at: String? = null,
    val banks: List<String> = emptyList(),
    val low_price: Double? = null,
    val high_price: Double? = null,
    val cooldown_hours: Int = 6,
    val history_alert_enabled: Boolean = false,
    val auth_key_id: Long? = null,
)
