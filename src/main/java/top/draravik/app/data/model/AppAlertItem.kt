/*
 * Holds one alert; every field has a default, so decoding succeeds when the JSON omits any of
 * them.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppAlertItem(
    val id: Long = 0,
    val rule_id: String? = null,
    val title: String = "",
    val body: String = "",
    val bank_code: String? = null,
    val created_at: String? = null,
)
