/*
 * Serializable request body with a required day count, since days has no default.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminExtendReq(
    val days: Int
)
