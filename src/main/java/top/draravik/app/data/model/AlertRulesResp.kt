/*
 * Serializable alert-rules response; a missing rules field decodes to an empty list.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlertRulesResp(val rules: List<AlertRule> = emptyList())
