/*
 * Serializable wrapper for one recharge order; order has no default, so decoding requires it.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusResp(val order: RechargeOrder)
