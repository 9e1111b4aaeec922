/*
 * Carries a success flag and optional message; missing keys fall back to false and null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResp(
    val success: Boolean = false,
    val message: String? = null
)
