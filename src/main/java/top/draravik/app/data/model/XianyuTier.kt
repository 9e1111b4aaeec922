/*
 * Serializable price tier; every field has a default, so kotlinx.serialization can decode JSON
 * that omits any key.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class XianyuTier(
    val id: String = "",
    val tier_name: String = "",
    val duration_days: Int = 0,
    val price: Double = 0.0,
    val label: String = ""
)
