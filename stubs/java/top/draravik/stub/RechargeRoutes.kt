// Server stand-in for tests and runs: billing that takes no payment (orders stay pending) and key activation that always refuses.
package top.draravik.stub

/** A pending order past its expiry reads as "expire". */
fun Order.refresh(): Order = apply { if (status == "pending" && now() > expireAt) status = "expire" }

fun StubServer.orderOf(call: Call): Order =
    orders[call.path["id"].orEmpty()]?.takeIf { it.userId == call.user.id }?.refresh() ?: fail(404, "订单不存在")

internal fun StubServer.rechargeRoutes() {
    route("GET", "api/recharge/plans") { obj("plans" to plans.map { it.json() }) }

    route("POST", "api/recharge/orders") {
        val plan = plans.firstOrNull { it.id == str("plan_id") } ?: fail(400, "套餐不存在")
        val payType = str("pay_type") ?: "alipay"
        if (payType != "alipay" && payType != "wxpay") fail(400, "不支持的支付方式")
        val id = "GA${now()}${nextId()}"
        val order = Order(id, user.id, plan, payType, "stub-pay:$id")
        orders[id] = order
        val pay = obj(
            "qr" to order.qr, "aoid" to "AO$id", "pay_type" to payType,
            "expire_in" to ((order.expireAt - order.createdAt) / 1000).toInt(), "open_url" to "$baseUrl/pay/$id",
        )
        obj("order" to order.json(), "pay" to pay, "message" to "订单已创建")
    }

    // What open_url shows: the stand-in takes no payment, so the order stays pending.
    route("GET", "pay/{id}", Access.PUBLIC) {
        val order = orders[path["id"].orEmpty()]?.refresh() ?: fail(404, "订单不存在")
        obj("order" to order.json(), "message" to "测试环境不收款，订单保持待支付")
    }

    route("GET", "api/recharge/orders/mine") {
        obj("orders" to orders.values.filter { it.userId == user.id }.map { it.refresh() }.sortedByDescending { it.createdAt }.map { it.json() })
    }

    route("GET", "api/recharge/orders/{id}/status") { obj("order" to orderOf(this).json()) }

    route("DELETE", "api/recharge/orders/{id}") {
        val order = orderOf(this)
        if (order.status == "paid") fail(400, "已支付订单不能取消")
        order.status = "cancelled"
        obj("success" to true, "message" to "订单已取消")
    }

    route("POST", "api/subscription/activate") {
        if (str("key_code").isNullOrBlank()) fail(400, "请输入激活码")
        fail(400, "激活码无效或已被使用")
    }
}
