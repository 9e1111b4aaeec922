/*
 * Serializable order request for a plan; pay_type is "alipay" unless the caller sets it.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderReq(
    val plan_id: String,
    val pay_type: String = "alipay"
)
