/*
 * Serializable request carrying a list of Long alert ids, empty by default.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppAlertAckReq(val ids: List<Long> = emptyList())
