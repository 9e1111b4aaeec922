/*
 * Serializable request record; on decoding, a missing email becomes null and a missing dry_run
 * becomes false.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCompensationReq(
    val scope: String,
    val days: Int,
    val note: String,
    val email: String? = null,
    val dry_run: Boolean = false
)
