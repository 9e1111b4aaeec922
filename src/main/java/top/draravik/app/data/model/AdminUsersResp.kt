/*
 * Holds one page of admin users with its pagination; fields missing from the payload fall back to
 * empty defaults.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResp(
    val users: List<AdminUser> = emptyList(),
    val pagination: AdminPagination = AdminPagination(),
)
