/*
 * Holds a grab response decoded by kotlinx.serialization.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing any key still decodes.
 */
@Serializable
data class XianyuGrabResp(
    val success: Boolean = false,
    val error: String? = null,
    val key_code: String = "",
    val tier_name: String = "",
    val duration_days: Int = 0,
    val message: String = "",
    val grabbed_at: String = ""
)
