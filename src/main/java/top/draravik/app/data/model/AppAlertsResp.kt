/*
 * Wraps the alert list; a missing alerts key decodes as an empty list.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppAlertsResp(
    val alerts: List<AppAlertItem> = emptyList(),
)
