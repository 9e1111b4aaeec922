/*
 * Decodes a rule-creation result; missing fields decode as false, zero or null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateRuleResp(
    val success: Boolean = false,
    val id: Long = 0,
    val message: String? = null
)
