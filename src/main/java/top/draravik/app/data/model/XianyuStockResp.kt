/*
 * Stock response: a success flag, stock rows, tiers and an optional error.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class XianyuStockResp(
    val success: Boolean = false,
    val stock: List<XianyuStockRow> = emptyList(),
    val tiers: List<XianyuTier> = emptyList(),
    val error: String? = null,
)
