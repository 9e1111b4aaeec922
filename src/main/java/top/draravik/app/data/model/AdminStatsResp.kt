/*
 * Serializable statistics payload whose snake_case property names are the JSON keys; any missing
 * key, including revenue, decodes to its zero default.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminStatsResp(
    val total_users: Int = 0,
    val active_subscriptions: Int = 0,
    val today_alerts: Int = 0,
    val today_revenue: Double = 0.0,
    val revenue: AdminRevenue = AdminRevenue()
)
