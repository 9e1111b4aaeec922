/*
 * Serializable paging numbers; absent fields default to page 1, limit 10, total 0.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminLogsPagination(
    val page: Int = 1,
    val limit: Int = 10,
    val total: Int = 0,
)
