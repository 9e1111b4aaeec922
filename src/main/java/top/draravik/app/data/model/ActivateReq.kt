/*
 * Serializable data class whose single key_code property is encoded under that exact name.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActivateReq(
    val key_code: String
)
