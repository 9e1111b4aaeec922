/*
 * Pairs a list of push logs with their paging info; each field falls back to empty or default
 * values when absent.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminLogsResp(
    val logs: List<AdminPushLog> = emptyList(),
    val pagination: AdminLogsPagination = AdminLogsPagination(),
)
