/*
 * Serializable toggle result; absent fields decode as false, so failure is assumed.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ToggleRuleResp(val success: Boolean = false, val is_active: Boolean = false)
