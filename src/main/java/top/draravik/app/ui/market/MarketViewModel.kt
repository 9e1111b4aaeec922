/*
 * Holds the market screen's state: per-bank quotes merged from a snapshot and an SSE stream, the
 * selected bank and period, chart candles, alert lines, holdings with trade markers, and
 * membership. start and stop bracket the SSE subscription and must be called in pairs; start also
 * runs load. Changing the bank re-runs the history and trade requests, and changing the period
 * re-runs the history request. Each request cancels its predecessor, so only the latest selection
 * writes results.
 */
package top.draravik.app.ui.market

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import top.draravik.app.data.local.TokenStore
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.Candle
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingTrade
import top.draravik.app.data.model.SsePriceEvent
import top.draravik.app.data.repo.AlertRepo
import top.draravik.app.data.repo.HoldingRepo
import top.draravik.app.data.repo.PriceRepo
import top.draravik.app.data.repo.SubscriptionRepo

/**
 * 行情页状态：各银行报价与选中银行、SSE 实时更新、周期与走势数据、提醒线、持仓与交易点位、会员态。
 */
class MarketViewModel(
    private val priceRepo: PriceRepo,
    private val subscriptionRepo: SubscriptionRepo,
    private val alertRepo: AlertRepo,
    private val holdingRepo: HoldingRepo,
    private val tokenStore: TokenStore,
) : ViewModel() {

    private val _prices = MutableStateFlow<Map<String, BankPrice>>(emptyMap())
    val prices: StateFlow<Map<String, BankPrice>> = _prices.asStateFlow()

    /**
     * Seeded from the stored default so the first frame already has a bank; the init collector
     * then follows later changes.
     */
    private val _selected = MutableStateFlow(tokenStore.currentDefaultMarketBank)
    val selected: StateFlow<String> = _selected.asStateFlow()

    /** 最近一次报价时间（毫秒），0 表示还没有。 */
    private val _updatedAt = MutableStateFlow(0L)
    val updatedAt: StateFlow<Long> = _updatedAt.asStateFlow()

    /** SSE 是否连着。 */
    private val _live = MutableStateFlow(false)
    val live: StateFlow<Boolean> = _live.asStateFlow()

    private val _period = MutableStateFlow(PERIODS.first().first)
    val period: StateFlow<String> = _period.asStateFlow()

    private val _candles = MutableStateFlow<List<Candle>>(emptyList())
    val candles: StateFlow<List<Candle>> = _candles.asStateFlow()

    private val _chartLoading = MutableStateFlow(false)
    val chartLoading: StateFlow<Boolean> = _chartLoading.asStateFlow()

    /**
     * Filled only for members; alertLines derives its lines from these rules and the selected
     * bank.
     */
    private val _rules = MutableStateFlow<List<AlertRule>>(emptyList())

    /** 选中银行的提醒线，规则或银行变化时重算。 */
    val alertLines: StateFlow<List<AlertPriceLine>> = combine(_rules, _selected) { rules, bank -> buildAlertLines(rules, bank) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _holdings = MutableStateFlow<List<Holding>>(emptyList())
    val holdings: StateFlow<List<Holding>> = _holdings.asStateFlow()

    /** 选中银行持仓的交易点位。 */
    private val _markers = MutableStateFlow<List<TradeMarker>>(emptyList())
    val markers: StateFlow<List<TradeMarker>> = _markers.asStateFlow()

    private val _memberActive = MutableStateFlow(false)
    val memberActive: StateFlow<Boolean> = _memberActive.asStateFlow()

    /** 报价快照失败的提示，有报价后不再使用。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private var liveJob: Job? = null
    private var historyJob: Job? = null
    private var tradesJob: Job? = null

    /**
     * selectBank returns early on an equal code, so an emission matching the current selection
     * reloads nothing.
     */
    init {
        // 设置里的默认银行：首次显示它，之后在设置里改了也跟着切换
        viewModelScope.launch { tokenStore.defaultMarketBankFlow.collect { selectBank(it) } }
    }

    /** 开始实时行情（SSE 引用计数 +1）并加载页面数据；重复调用只生效一次。 */
    fun start() {
        // The guard allows one startSse per live job, so repeated starts leave nothing extra for
        // stop to release.
        if (liveJob?.isActive == true) return
        priceRepo.startSse()
        liveJob = viewModelScope.launch {
            // Connection status is collected in a child coroutine, so cancelling liveJob stops
            // both collectors.
            launch { priceRepo.sseConnected.collect { _live.value = it } }
            priceRepo.sseEvents.collect { applyEvent(it) }
        }
        load()
    }

    /** 释放 SSE（引用计数 -1）；未开始时不做任何事。 */
    fun stop() {
        // Only a running start is undone, so stopSse runs once per startSse.
        val job = liveJob ?: return
        job.cancel()
        liveJob = null
        priceRepo.stopSse()
        _live.value = false
    }

    fun load() {
        loadHistory()
        viewModelScope.launch {
            // A failure shows as a page error only while no prices exist; after that it becomes a
            // toast over the data already shown.
            when (val r = priceRepo.snapshot()) {
                is ApiResult.Success -> {
                    // Map plus merges: banks in the snapshot overwrite their entries, while banks
                    // seen only over SSE stay.
                    _prices.value = _prices.value + r.data.prices
                    // Set only when nothing has arrived yet, so the snapshot never moves back a
                    // time already set by an SSE event.
                    if (_updatedAt.value == 0L) _updatedAt.value = System.currentTimeMillis()
                    _error.value = null
                }
                is ApiResult.Error -> if (_prices.value.isEmpty()) _error.value = r.message else _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
        }
        viewModelScope.launch {
            // The cached status is published first, then refreshed and published again, so the
            // screen does not wait on the network.
            _memberActive.value = subscriptionRepo.isActive()
            subscriptionRepo.refresh()
            _memberActive.value = subscriptionRepo.isActive()
            // 提醒线只对会员显示，非会员不拉规则
            if (_memberActive.value) {
                val r = alertRepo.list()
                if (r is ApiResult.Success) _rules.value = r.data.rules
            }
        }
        viewModelScope.launch {
            val r = holdingRepo.list()
            if (r is ApiResult.Success) {
                _holdings.value = r.data.holdings
                // Markers depend on the holding for the selected bank, so trades load only after
                // holdings arrive; an earlier loadTrades finds no holding and clears the markers.
                loadTrades()
            }
        }
    }

    fun selectBank(code: String) {
        // The same bank returns early, which avoids a reload that would also cancel the requests
        // already running.
        if (code == _selected.value) return
        _selected.value = code
        loadHistory()
        loadTrades()
    }

    fun selectPeriod(period: String) {
        if (period == _period.value) return
        _period.value = period
        loadHistory()
    }

    fun consumeToast() {
        _toast.value = null
    }

    private fun applyEvent(ev: SsePriceEvent) {
        if (ev.prices.isEmpty()) return
        // Events without a server time are stamped with the device clock.
        val at = if (ev.time > 0L) ev.time else System.currentTimeMillis()
        _prices.value = _prices.value + ev.prices
        _updatedAt.value = at
        // 实时周期把新报价接到曲线末尾；加载中的历史稍后会整体替换
        val p = ev.prices[_selected.value] ?: return
        // Only the realtime period takes ticks; other periods keep their loaded candles.
        if (_period.value == "realtime" && historyJob?.isActive != true) {
            _candles.value = capRealtimeRaw(_candles.value + Candle(time = JsonPrimitive(at), value = p.lastPrice))
        }
    }

    private fun loadHistory() {
        // Cancelling the previous request keeps a slow response for an old selection from
        // overwriting newer candles.
        historyJob?.cancel()
        // Bank and period are captured before launching, so the request matches the selection at
        // call time even if it changes while waiting.
        val bank = _selected.value
        val period = _period.value
        historyJob = viewModelScope.launch {
            _chartLoading.value = true
            when (val r = priceRepo.history(bank, period)) {
                is ApiResult.Success -> _candles.value = prepareChartCandles(r.data.candles, period)
                is ApiResult.Error -> {
                    // 不留上一个银行或周期的曲线
                    _candles.value = emptyList()
                    _toast.value = r.message
                }
                is ApiResult.Loading -> Unit
            }
            _chartLoading.value = false
        }
    }

    private fun loadTrades() {
        tradesJob?.cancel()
        // Only the first holding for the selected bank supplies markers.
        val holding = _holdings.value.firstOrNull { it.bank_code == _selected.value }
        if (holding == null) {
            _markers.value = emptyList()
            return
        }
        tradesJob = viewModelScope.launch {
            val r = holdingRepo.trades(holding.id)
            // Any failure leaves an empty list rather than the previous bank's markers.
            _markers.value = if (r is ApiResult.Success) {
                r.data.trades.map { TradeMarker(tradeTimeMs(it), it.side, it.price, it.quantity_g) }
            } else {
                emptyList()
            }
        }
    }
}

/** 交易时间（本地时区，trade_time 可缺省或只到分钟）；无法解析时为 0，图上不标注。 */
private fun tradeTimeMs(trade: HoldingTrade): Long {
    // A missing time becomes midnight. A missing date leaves only the time, which fails to parse
    // and yields 0.
    val text = (trade.trade_date.orEmpty() + " " + (trade.trade_time ?: "00:00")).trim()
    // A date with seconds is 19 characters; anything shorter is parsed to the minute.
    val pattern = if (text.length >= 19) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
    // Parsed in the device's default time zone; parse exceptions are caught and turn into 0.
    return runCatching { SimpleDateFormat(pattern, Locale.US).parse(text)?.time }.getOrNull() ?: 0L
}

private fun buildAlertLines(rules: List<AlertRule>, bank: String): List<AlertPriceLine> =
    rules.asSequence()
        .filter { it.is_active && it.bank_code == bank }
        .filter {
            // A blank kind counts as a plain price rule; kinds other than price and window draw no
            // line.
            val kind = it.rule_kind.ifBlank { "price" }
            kind == "price" || kind == "window"
        }
        .mapNotNull { rule ->
            val threshold = rule.effective_threshold_price ?: rule.threshold_price
            // The effective threshold wins over the stored one, and NaN, infinite or non-positive
            // values are dropped.
            if (threshold.isNaN() || threshold.isInfinite() || threshold <= 0.0) {
                null
            } else {
                val kind = rule.rule_kind.ifBlank { "price" }
                val windowHours = rule.window_hours
                val baseLabel = when {
                    // A window rule with a positive hour count is labelled by hours and side;
                    // otherwise it falls back to high or low price. Any alert_type other than high
                    // is treated as low.
                    kind == "window" && windowHours != null && windowHours > 0 -> {
                        val side = if (rule.alert_type == "high") "高" else "低"
                        "${windowHours}小时$side"
                    }
                    rule.alert_type == "high" -> "高价"
                    else -> "低价"
                }
                // Lines are then deduplicated by alert type plus two-decimal price. High rules at
                // 500.001 and 500.004 both format as 500.00, so only the first is kept.
                AlertPriceLine(
                    threshold,
                    rule.alert_type,
                    "$baseLabel ¥${"%.2f".format(threshold)}",
                )
            }
        }
        .distinctBy { "${it.alertType}:${"%.2f".format(it.price)}" }
        .toList()
