/*
 * Serializable holding summary per bank; absent fields decode to empty strings or zero quantity.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HoldingBrief(
    val bank_code: String = "",
    val bank_name: String = "",
    val quantity_g: Double = 0.0,
)
