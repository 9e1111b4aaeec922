/*
 * Wraps the recharge endpoints of GoldApi in safeApi, each with its own failure message, and
 * returns the ApiResult unchanged. Only plans() and myOrders() change state: on Success they
 * replace the plan or order cache. cachedPlans() and cachedOrders() read those caches without a
 * network call, so they return empty lists until a fetch has succeeded.
 */
package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ActivateReq
import top.draravik.app.data.model.ActivateResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.CreateOrderReq
import top.draravik.app.data.model.CreateOrderResp
import top.draravik.app.data.model.MyOrdersResp
import top.draravik.app.data.model.OrderStatusResp
import top.draravik.app.data.model.RechargeOrder
import top.draravik.app.data.model.RechargePlan
import top.draravik.app.data.model.RechargePlansResp
import top.draravik.app.data.model.SimpleResp

/** 充值套餐 / 支付下单 / key激活 + 套餐与订单的轻量缓存。 */
class RechargeRepo(private val api: GoldApi) : BaseRepository() {

    /**
     * Volatile so a list assigned on one thread is visible to readers on another, since each fetch
     * swaps in a whole new list.
     */
    @Volatile private var cachedPlans: List<RechargePlan> = emptyList()
    @Volatile private var cachedOrders: List<RechargeOrder> = emptyList()

    suspend fun plans(): ApiResult<RechargePlansResp> =
        safeApi("获取套餐失败") { api.rechargePlans() }.also {
            // A failed fetch leaves the previous cache in place rather than clearing it.
            if (it is ApiResult.Success) cachedPlans = it.data.plans
        }

    fun cachedPlans(): List<RechargePlan> = cachedPlans
    fun cachedOrders(): List<RechargeOrder> = cachedOrders

    suspend fun createOrder(planId: String, payType: String): ApiResult<CreateOrderResp> =
        safeApi("下单失败") { api.createOrder(CreateOrderReq(planId, payType)) }

    suspend fun orderStatus(orderId: String): ApiResult<OrderStatusResp> =
        safeApi("查询失败") { api.orderStatus(orderId) }

    suspend fun myOrders(): ApiResult<MyOrdersResp> =
        safeApi("获取订单失败") { api.myOrders() }.also {
            // Same rule as plans(): only a Success overwrites the cached orders.
            if (it is ApiResult.Success) cachedOrders = it.data.orders
        }

    suspend fun deleteOrder(orderId: String): ApiResult<SimpleResp> =
        safeApi("删除失败") { api.deleteOrder(orderId) }

    suspend fun activate(keyCode: String): ApiResult<ActivateResp> =
        safeApi("激活失败") { api.activate(ActivateReq(keyCode)) }

    /** 本地兜底套餐。 */
    companion object {
        /**
         * Nothing in this class puts these into cachedPlans, so callers must choose them
         * themselves.
         */
        val FALLBACK_PLANS = listOf(
            RechargePlan("p30", "1个月", 30, 3.99, "月度会员"),
            RechargePlan("p90", "3个月", 90, 12.99, "季度会员"),
            RechargePlan("p365", "1年", 365, 47.99, "年度会员"),
            RechargePlan("plife", "买断", 36500, 158.99, "终身会员"),
        )
    }
}
