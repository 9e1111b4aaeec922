/*
 * Serializable paging metadata; missing fields default to page 1, limit 20 and total 0.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminPagination(val page: Int = 1, val limit: Int = 20, val total: Int = 0)
