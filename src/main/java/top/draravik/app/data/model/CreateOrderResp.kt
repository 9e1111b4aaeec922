/*
 * Decodes an order-creation response: required recharge order and payment info, plus an optional
 * message defaulting to null.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderResp(
    val order: RechargeOrder,
    val pay: PayInfo,
    val message: String? = null
)
