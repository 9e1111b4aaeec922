/*
 * Backs a membership screen by exposing plans, recharge orders, subscription status, trial
 * eligibility and messages as StateFlows. Construction fills the flows from repository caches,
 * then calls load, which refreshes the subscription, profile, plans and orders in parallel.
 * createOrder stores the returned order as the paying order and starts one polling coroutine. That
 * coroutine ends on a terminal status, after fifteen minutes, on closePayingDialog or when the
 * model is cleared. Claiming a trial, activating a key and deleting an order each set a toast and
 * refresh the state they affect, and the UI calls consumeToast once a toast is shown.
 */
package top.draravik.app.ui.membership

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.CreateOrderResp
import top.draravik.app.data.model.RechargeOrder
import top.draravik.app.data.model.RechargePlan
import top.draravik.app.data.repo.AuthRepo
import top.draravik.app.data.repo.RechargeRepo
import top.draravik.app.data.repo.SubscriptionRepo

class MembershipViewModel(
    private val repo: RechargeRepo,
    private val subRepo: SubscriptionRepo,
    private val authRepo: AuthRepo,
) : ViewModel() {

    private val _plans = MutableStateFlow<List<RechargePlan>>(emptyList())
    val plans = _plans.asStateFlow()

    private val _orders = MutableStateFlow<List<RechargeOrder>>(emptyList())
    val orders = _orders.asStateFlow()

    // State of the orders request, for the recharge history's loading and error views.
    private val _ordersLoading = MutableStateFlow(false)
    val ordersLoading = _ordersLoading.asStateFlow()

    private val _ordersError = MutableStateFlow<String?>(null)
    val ordersError = _ordersError.asStateFlow()

    private val _memberActive = MutableStateFlow(false)
    val memberActive = _memberActive.asStateFlow()

    private val _expiryText = MutableStateFlow("")
    val expiryText = _expiryText.asStateFlow()

    private val _trialEligible = MutableStateFlow(false)
    val trialEligible = _trialEligible.asStateFlow()

    /**
     * Default day count, also used whenever me() returns no positive number of days.
     */
    private val _trialDays = MutableStateFlow(15)
    val trialDays = _trialDays.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * Because StateFlow drops a value equal to the current one, consumeToast must reset this to
     * null before an identical message can be shown again.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast = _toast.asStateFlow()

    // 正在支付的订单
    private val _payingOrder = MutableStateFlow<CreateOrderResp?>(null)
    val payingOrder = _payingOrder.asStateFlow()

    private val _claiming = MutableStateFlow(false)
    val claiming = _claiming.asStateFlow()

    /**
     * Holds at most one running order poll, because startPolling cancels the previous one before
     * launching.
     */
    private var pollJob: Job? = null
    /**
     * Each new load call cancels the one still in flight, so two refreshes never write these flows
     * at the same time.
     */
    private var loadJob: Job? = null

    init {
        // 首帧用本地缓存；缓存套餐为空时用兜底套餐，随后后台刷新。
        val cachedPlans = repo.cachedPlans()
        _plans.value = cachedPlans.ifEmpty { RechargeRepo.FALLBACK_PLANS }
        val cachedOrders = repo.cachedOrders()
        if (cachedOrders.isNotEmpty()) _orders.value = cachedOrders
        _memberActive.value = subRepo.isActive()
        _expiryText.value = formatExpiry(subRepo.expiryMs())
        // Runs on creation, so the cached first frame is replaced by fresh data as soon as
        // requests return.
        load()
    }

    fun load(forceSpinner: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _ordersLoading.value = true
            // The full-screen spinner and error reset apply only when no plans are on screen. A
            // refresh while plans are visible only drives the orders loading flag.
            if (forceSpinner && _plans.value.isEmpty()) {
                _loading.value = true
                _error.value = null
            }
            // 先用本地订阅缓存更新状态，再并行请求刷新。
            _memberActive.value = subRepo.isActive()
            _expiryText.value = formatExpiry(subRepo.expiryMs())
            // Waits for all four requests. A child that throws cancels its siblings and rethrows
            // out of this block.
            coroutineScope {
                val subD = async { subRepo.refresh() }
                val meD = async { authRepo.me() }
                val plansD = async { repo.plans() }
                val ordersD = async { repo.myOrders() }

                // Results are handled in a fixed order: plans, profile, subscription, orders. The
                // plan list and spinner update before the slower parts are read.
                when (val plansResult = plansD.await()) {
                    is ApiResult.Success -> {
                        _plans.value = plansResult.data.plans
                        _error.value = null
                    }
                    is ApiResult.Error -> {
                        // A failure with no plans to show becomes the error view. With plans
                        // already shown, it becomes a toast and the list stays visible.
                        if (_plans.value.isEmpty()) _error.value = plansResult.message
                        else _toast.value = plansResult.message
                    }
                    else -> Unit
                }
                // Cleared after success and failure alike, so the spinner cannot stay on once the
                // plans request has returned.
                _loading.value = false
                (meD.await() as? ApiResult.Success)?.let {
                    _trialEligible.value = it.data.trial?.eligible == true
                    // For example, a days value of null or 0 gives 15, and 30 gives 30.
                    _trialDays.value = it.data.trial?.days?.takeIf { days -> days > 0 } ?: 15
                }
                // The refresh result is not used. Status and expiry are read back from subRepo
                // afterwards.
                subD.await()
                _memberActive.value = subRepo.isActive()
                _expiryText.value = formatExpiry(subRepo.expiryMs())
                when (val ordersResult = ordersD.await()) {
                    is ApiResult.Success -> { _orders.value = ordersResult.data.orders; _ordersError.value = null }
                    is ApiResult.Error -> _ordersError.value = ordersResult.message
                    else -> Unit
                }
                _ordersLoading.value = false
            }
        }
    }

    /**
     * 领取试用：成功后刷新订阅状态，再拉 me() 更新试用资格与天数；
     * me() 失败时 eligible=false。
     */
    fun claimTrial() {
        // Ignores taps while a claim is still running.
        if (_claiming.value) return
        viewModelScope.launch {
            _claiming.value = true
            try {
                when (val claim = authRepo.claimTrial()) {
                    is ApiResult.Success -> {
                        _toast.value = claim.data.message ?: "领取成功"
                        subRepo.refresh()
                    }
                    is ApiResult.Error -> { _toast.value = claim.message; return@launch }
                    else -> return@launch
                }
                _memberActive.value = subRepo.isActive()
                _expiryText.value = formatExpiry(subRepo.expiryMs())
                val trialResult = authRepo.me()
                if (trialResult is ApiResult.Success) {
                    _trialEligible.value = trialResult.data.trial?.eligible == true
                    _trialDays.value = trialResult.data.trial?.days?.takeIf { it > 0 } ?: 15
                } else {
                    _trialEligible.value = false
                }
                // The subscription is refreshed a second time after me(). The displayed status
                // therefore comes from the latest refresh.
                subRepo.refresh()
                _memberActive.value = subRepo.isActive()
                _expiryText.value = formatExpiry(subRepo.expiryMs())
            } finally {
                _claiming.value = false
            }
        }
    }

    fun createOrder(plan: RechargePlan, payType: String) {
        viewModelScope.launch {
            // payType is passed to the repository unchanged.
            when (val r = repo.createOrder(plan.id, payType)) {
                is ApiResult.Success -> {
                    _payingOrder.value = r.data
                    startPolling(r.data.order.id)
                }
                is ApiResult.Error -> { _toast.value = r.message }
                else -> Unit
            }
        }
    }

    private fun startPolling(orderId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            val start = System.currentTimeMillis()
            // 首查延迟 3s，之后每轮查询后再等 3s。
            delay(3_000)
            while (isActive) {
                if (System.currentTimeMillis() - start > 15 * 60_000L) {
                    _toast.value = "查询超时，请稍后在充值记录中确认结果"
                    _payingOrder.value = null
                    // Every terminal path clears the paying order and reloads orders, so the
                    // history shows the final status.
                    loadOrders()
                    return@launch
                }
                // Failed queries and any status other than paid, expire or cancelled are simply
                // retried after the next wait.
                when (val r = repo.orderStatus(orderId)) {
                    is ApiResult.Success -> {
                        when (r.data.order.status) {
                            "paid" -> {
                                _toast.value = "支付成功，会员已开通"
                                _payingOrder.value = null
                                subRepo.refresh()
                                _memberActive.value = subRepo.isActive()
                                _expiryText.value = formatExpiry(subRepo.expiryMs())
                                loadOrders()
                                return@launch
                            }
                            "expire" -> { _toast.value = "订单已过期"; _payingOrder.value = null; loadOrders(); return@launch }
                            "cancelled" -> { _toast.value = "订单已取消"; _payingOrder.value = null; loadOrders(); return@launch }
                        }
                    }
                    else -> Unit
                }
                delay(3_000)
            }
        }
    }

    /**
     * Only stops local polling and hides the dialog. No request is sent about the order itself.
     */
    fun closePayingDialog() {
        pollJob?.cancel()
        _payingOrder.value = null
    }

    /**
     * onDone runs only on success, after the subscription status shown has been refreshed.
     */
    fun activate(keyCode: String, onDone: () -> Unit) {
        viewModelScope.launch {
            when (val r = repo.activate(keyCode)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "激活成功"
                    subRepo.refresh()
                    _memberActive.value = subRepo.isActive()
                    _expiryText.value = formatExpiry(subRepo.expiryMs())
                    onDone()
                }
                is ApiResult.Error -> _toast.value = r.message
                else -> Unit
            }
        }
    }

    fun deleteOrder(orderId: String) {
        viewModelScope.launch {
            when (val r = repo.deleteOrder(orderId)) {
                is ApiResult.Success -> { _toast.value = r.data.message ?: "已取消"; loadOrders() }
                is ApiResult.Error -> _toast.value = r.message
                else -> Unit
            }
        }
    }

    fun consumeToast() { _toast.value = null }

    /**
     * Failures are ignored here: the current orders stay and ordersError is left as it was.
     */
    private suspend fun loadOrders() {
        (repo.myOrders() as? ApiResult.Success)?.let { _orders.value = it.data.orders }
    }

    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
    }
}

/** 到期时间文本（Asia/Shanghai），非正数为「未开通」。 */
internal fun formatExpiry(ms: Long): String {
    // A zero or negative value means no subscription, whatever the cache holds.
    if (ms <= 0L) return "未开通"
    // A new formatter is built for each call, so no formatter instance is shared between callers.
    // Locale.US keeps the digits ASCII.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    // Times are always shown at UTC+8 whatever the device zone. For example, an instant at 16:30
    // UTC displays as 00:30 on the next day.
    fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    return "到期：${fmt.format(Date(ms))}"
}
