/*
 * Serializable push alert log entry whose property names are used as the serialized keys; sent_at
 * is the only field that may be null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminPushLog(val id: Int = 0, val email: String = "", val bank_name: String = "", val alert_type: String = "", val gold_price: Double = 0.0, val threshold_price: Double = 0.0, val status: String = "", val sent_at: String? = null)
