/*
 * Serializable revenue totals for four periods; any absent field decodes as 0.0.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminRevenue(
    val total: Double = 0.0,
    val today: Double = 0.0,
    val week: Double = 0.0,
    val month: Double = 0.0
)
