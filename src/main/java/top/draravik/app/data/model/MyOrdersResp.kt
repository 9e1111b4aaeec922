/*
 * Serializable wrapper holding a list of recharge orders; a missing orders field decodes to an
 * empty list.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MyOrdersResp(val orders: List<RechargeOrder> = emptyList())
