/*
 * Describes one recharge order as a serializable record whose snake_case property names serve as
 * its serialized keys by default.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are absent, leaving the nullable
 * payment and time fields null.
 */
@Serializable
data class RechargeOrder(
    val id: String = "",
    val plan_id: String = "",
    val plan_name: String = "",
    val days: Int = 0,
    val price: Double = 0.0,
    val pay_type: String = "alipay",
    val status: String = "pending",
    val pay_qr: String? = null,
    val aoid: String? = null,
    val pay_time: String? = null,
    val created_at: String? = null,
    val expire_at: String? = null,
)
