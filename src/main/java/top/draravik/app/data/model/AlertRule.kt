/*
 * Holds one alert rule as a kotlinx.serialization record with no renaming, so each snake_case
 * property name is the exact key used in the serialized form.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, which decoding fills in when that key is absent; input
 * without id fails to decode.
 */
@Serializable
data class AlertRule(
    val id: Long,
    val bank_code: String = "",
    val bank_name: String = "",
    val alert_type: String = "",
    val rule_kind: String = "price",
    val window_hours: Int? = null,
    val threshold_price: Double = 0.0,
    val effective_threshold_price: Double? = null,
    val retrigger_delta_price: Double = 0.0,
    val rearm_delta_price: Double = 0.0,
    val min_repeat_minutes: Int = 0,
    val is_active: Boolean = false,
    val is_armed: Boolean = true,
    val last_trigger_price: Double? = null,
    val last_triggered_at: String? = null,
    val sent_count: Int = 0,
    val holding_ref_id: Long? = null,
)
