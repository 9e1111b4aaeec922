/*
 * Serializable alert-rule request for a bank code with price thresholds and repeat limits;
 * rule_kind is "price" unless set, and window_hours stays null unless given.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlertRuleReq(
    val bank_code: String,
    val alert_type: String,
    val threshold_price: Double,
    val retrigger_delta_price: Double,
    val rearm_delta_price: Double,
    val min_repeat_minutes: Int,
    val rule_kind: String = "price",
    val window_hours: Int? = null,
)
