package top.draravik.app.ui.holdings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.DayPnl
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingTrade
import top.draravik.app.data.model.HoldingTradeReq
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.data.model.HoldingsSummary
import top.draravik.app.data.repo.HoldingRepo
import top.draravik.app.data.repo.PriceRepo

class HoldingsViewModel(
    private val repo: HoldingRepo,
    private val priceRepo: PriceRepo,
) : ViewModel() {

    private val _holdings = MutableStateFlow<List<Holding>>(emptyList())
    val holdings: StateFlow<List<Holding>> = _holdings.asStateFlow()

    private val _summary = MutableStateFlow(HoldingsSummary())
    val summary: StateFlow<HoldingsSummary> = _summary.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    /** 当前持仓的交易流水。 */
    private val _trades = MutableStateFlow<List<HoldingTrade>>(emptyList())
    val trades: StateFlow<List<HoldingTrade>> = _trades.asStateFlow()

    private val _tradesLoading = MutableStateFlow(false)
    val tradesLoading: StateFlow<Boolean> = _tradesLoading.asStateFlow()

    private val _dailyPnl = MutableStateFlow<List<DayPnl>>(emptyList())
    val dailyPnl: StateFlow<List<DayPnl>> = _dailyPnl.asStateFlow()

    private val _calLoading = MutableStateFlow(false)
    val calLoading: StateFlow<Boolean> = _calLoading.asStateFlow()

    private val _pnlYear = MutableStateFlow(getShCal().get(Calendar.YEAR))
    val pnlYear: StateFlow<Int> = _pnlYear.asStateFlow()

    /**
     * Calendar.MONTH is zero-based, so 1 is added to get 1..12.
     */
    private val _pnlMonth = MutableStateFlow(getShCal().get(Calendar.MONTH) + 1)
    val pnlMonth: StateFlow<Int> = _pnlMonth.asStateFlow()

    /**
     * Days with a null pnl are skipped, and an empty month sums to 0.0.
     */
    fun monthPnlSum(): Double = _dailyPnl.value.mapNotNull { it.pnl }.sum()

    private var liveJob: Job? = null
    private var loadJob: Job? = null
    private var hasLoadedOnce = false

    /** 上海时区的当前日历。 */
    private fun getShCal(): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))

    fun startLive() {
        // Calling this repeatedly starts the stream and collector only once.
        if (liveJob?.isActive == true) return
        priceRepo.startSse()
        liveJob = viewModelScope.launch {
            priceRepo.sseEvents.collect { ev ->
                if (ev.prices.isNotEmpty()) {
                    applyLivePrices(ev.prices)
                }
            }
        }
    }

    fun stopLive() {
        // Only a started stream is stopped, so dispose followed by onCleared lowers the shared count once.
        val job = liveJob ?: return
        job.cancel()
        liveJob = null
        priceRepo.stopSse()
    }

    fun load(force: Boolean = false) {
        // A forced call cancels any in-flight load, so the newest response wins.
        if (!force && loadJob?.isActive == true) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The spinner and error reset apply only before the first successful or failed load
            // with an empty list, so later refreshes update data in place without flashing.
            if (!hasLoadedOnce && _holdings.value.isEmpty()) {
                _loading.value = true
                _error.value = null
            }
            when (val r = repo.list()) {
                is ApiResult.Success -> {
                    _holdings.value = r.data.holdings
                    _summary.value = r.data.summary
                    _error.value = null
                    hasLoadedOnce = true
                    _loading.value = false
                    if (r.data.holdings.isNotEmpty()) loadDailyPnl()
                }
                is ApiResult.Error -> {
                    // A full-screen error is used only when there is nothing to show; otherwise
                    // the failure becomes a toast and the current list is kept.
                    if (_holdings.value.isEmpty()) _error.value = r.message else _toast.value = r.message
                    hasLoadedOnce = true
                    _loading.value = false
                }
                is ApiResult.Loading -> Unit
            }
        }
    }

    fun upsert(req: HoldingUpsertReq, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            when (val r = repo.upsert(req)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "已保存"
                    // The saved holding is merged locally so the screen updates before the forced
                    // reload returns.
                    r.data.holding?.let { applySavedHolding(it) }
                    onDone()
                    load(force = true)
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> {}
            }
            _saving.value = false
        }
    }

    fun delete(id: Long, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _deleting.value = true
            when (val r = repo.delete(id)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "已删除"
                    _holdings.value = _holdings.value.filter { it.id != id }
                    recomputeSummary()
                    if (_holdings.value.isEmpty()) _dailyPnl.value = emptyList()
                    load(force = true)
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> {}
            }
            _deleting.value = false
            // onDone runs after both success and failure, once deleting has been reset.
            onDone()
        }
    }

    /** 加载某个持仓的交易流水。 */
    fun loadTrades(holdingId: Long) {
        viewModelScope.launch {
            _tradesLoading.value = true
            // The list is emptied first so trades from a previously opened holding are not shown
            // while this one loads.
            _trades.value = emptyList()
            when (val r = repo.trades(holdingId)) {
                is ApiResult.Success -> _trades.value = r.data.trades
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> {}
            }
            _tradesLoading.value = false
        }
    }

    /** 清空交易流水。 */
    fun clearTrades() { _trades.value = emptyList() }

    fun addTrade(holdingId: Long, req: HoldingTradeReq, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            when (val r = repo.addTrade(holdingId, req)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "已记录"
                    r.data.holding?.let { applySavedHolding(it) }
                    onDone()
                    load(force = true)
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> {}
            }
            _saving.value = false
        }
    }

    private fun loadDailyPnl(year: Int = _pnlYear.value, month: Int = _pnlMonth.value) {
        viewModelScope.launch {
            _calLoading.value = true
            // Failures are silent here and the previously loaded days stay visible, as do they when
            // the answer is for a month no longer selected.
            when (val r = repo.dailyPnl(year, month)) {
                is ApiResult.Success -> if (year == _pnlYear.value && month == _pnlMonth.value) _dailyPnl.value = r.data.days
                else -> {}
            }
            _calLoading.value = false
        }
    }

    fun selectPnlMonth(year: Int, month: Int) {
        // 年份固定取上海时区的当年，月份限定在 1..12
        val todayYear = getShCal().get(Calendar.YEAR)
        // The passed year is ignored and the current Shanghai year is always used; month 0 becomes
        // 1 and 13 becomes 12.
        val m = month.coerceIn(1, 12)
        // Reselecting the shown month does not trigger a reload.
        if (todayYear == _pnlYear.value && m == _pnlMonth.value) return
        _pnlYear.value = todayYear
        _pnlMonth.value = m
        if (_holdings.value.isNotEmpty()) loadDailyPnl(todayYear, m)
    }

    internal fun applyLivePrices(prices: Map<String, BankPrice>) {
        val list = _holdings.value
        if (list.isEmpty()) return

        var marketValueSum = 0.0
        var totalPnlSum = 0.0
        var totalCostSum = 0.0
        var dailyPnlSum = 0.0
        var hasDaily = false

        val updated = list.map { h ->
            // 精确匹配优先，其次 trim 后大小写不敏感匹配
            val exact = prices[h.bank_code]
            // An exact key wins; otherwise the first key equal after trimming and ignoring case is
            // used, so " au9999" and "AU9999" both match. A missing or non-positive live price
            // falls back to the stored current_price.
            val live = if (exact != null) exact.lastPrice
                else prices.entries.firstOrNull { (k, _) ->
                    k.trim().equals(h.bank_code.trim(), ignoreCase = true)
                }?.value?.lastPrice
            val current = if (live != null && live > 0) live else h.current_price

            // 总成本用 total_cost（若无则 均价×数量 兜底）。
            val qty = h.quantity_g
            // Cost basis is counted for every holding, even ones without a usable price, so
            // total_pct always divides by the whole portfolio cost. Example: total_cost 0,
            // avg_price 500, 10 g gives 5000.
            val costBasis = if (h.total_cost > 0.0) h.total_cost else h.avg_price * qty
            totalCostSum += costBasis

            if (current != null && current > 0 && qty > 0) {
                // Example: avg_price 500, current 520, 10 g gives pnl 200, market value 5200 and
                // total_pct 4.0.
                val pnl = (current - h.avg_price) * qty
                val mv = current * qty
                // 当日盈亏 = (当前价 − 今开价) × 数量；必须基于今开价，无则回退后端值，不用昨收顶替
                val opn = h.day_open
                // Daily P&L is taken only from today's open. Without a positive open, the backend
                // daily_pnl is kept rather than using any other reference price. Example: open
                // 515, current 520, 10 g gives 50, and daily_pct 50 / 5150 × 100, rounded to 0.97.
                val dailyPnlLive = if (opn != null && opn > 0) (current - opn) * qty else null
                marketValueSum += mv
                totalPnlSum += pnl
                dailyPnlLive?.let { dailyPnlSum += it; hasDaily = true }

                val newMarketValue = round2(mv)
                val newTotalPnl = round2(pnl)
                val newTotalPct = if (h.avg_price > 0) round2((current - h.avg_price) / h.avg_price * 100.0) else h.total_pct
                val newDailyPnl = dailyPnlLive?.let { round2(it) } ?: h.daily_pnl
                // dailyPnlLive is non-null only when day_open was positive, which is what the !!
                // relies on.
                val newDailyPct = if (dailyPnlLive != null) round2(dailyPnlLive / (h.day_open!! * qty) * 100.0) else h.daily_pct

                h.copy(
                    current_price = current,
                    market_value = newMarketValue,
                    total_pnl = newTotalPnl,
                    total_pct = newTotalPct,
                    daily_pnl = newDailyPnl,
                    daily_pct = newDailyPct,
                )
            } else {
                // Without a usable price, the holding's own stored figures still go into the
                // totals.
                h.market_value?.let { marketValueSum += it }
                h.total_pnl?.let { totalPnlSum += it }
                h.daily_pnl?.let { dailyPnlSum += it; hasDaily = true }
                h
            }
        }

        _holdings.value = updated
        _summary.value = HoldingsSummary(
            total_cost = round2(totalCostSum),
            market_value = round2(marketValueSum),
            total_pnl = round2(totalPnlSum),
            daily_pnl = if (hasDaily) round2(dailyPnlSum) else _summary.value.daily_pnl,
            total_pct = if (totalCostSum > 0) round2(totalPnlSum / totalCostSum * 100.0) else null,
        )
        // Null means nothing is patched, so the calendar keeps its loaded value for today.
        patchTodayCalendar(if (hasDaily) round2(dailyPnlSum) else null)
    }

    /** 当前展示月为本月时，把盈亏日历里「今天」的格子更新为最新当日盈亏。 */
    private fun patchTodayCalendar(todayPnl: Double?) {
        todayPnl ?: return
        val y = _pnlYear.value; val m = _pnlMonth.value
        val now = getShCal()
        // The calendar is patched only while it shows the current Shanghai month; past months are
        // left as loaded.
        if (y != now.get(Calendar.YEAR) || m != now.get(Calendar.MONTH) + 1) return
        val days = _dailyPnl.value
        if (days.isEmpty()) return
        _dailyPnl.value = days.map { d ->
            if (d.is_today) d.copy(pnl = todayPnl) else d
        }
    }

    private fun applySavedHolding(h: Holding) {
        val list = _holdings.value.toMutableList()
        // Matching by bank_code as well as id means a saved holding replaces its existing row
        // instead of adding a duplicate.
        val idx = list.indexOfFirst { it.id == h.id || it.bank_code == h.bank_code }
        val merged = if (idx >= 0) {
            val old = list[idx]
            val qty = h.quantity_g
            val cost = h.avg_price
            // Price and day_open come from the existing row because the saved holding carries only
            // quantity and cost data. Values are recomputed from them; if they are missing, the
            // old values are kept.
            val price = old.current_price
            val day = old.day_open
            val mv = if (price != null && price > 0 && qty > 0) round2(price * qty) else old.market_value
            val pnl = if (price != null && price > 0 && qty > 0 && cost > 0) round2((price - cost) * qty) else old.total_pnl
            val dpnl = if (price != null && day != null && day > 0 && qty > 0) round2((price - day) * qty) else old.daily_pnl
            old.copy(
                id = h.id,
                bank_code = h.bank_code,
                bank_name = h.bank_name.ifBlank { old.bank_name },
                avg_price = cost,
                total_cost = h.total_cost,
                quantity_g = qty,
                market_value = mv,
                total_pnl = pnl,
                total_pct = if (cost > 0 && price != null && price > 0) round2((price - cost) / cost * 100.0) else old.total_pct,
                daily_pnl = dpnl,
                daily_pct = if (dpnl != null && day != null && day > 0 && qty > 0) round2(dpnl / (day * qty) * 100.0) else old.daily_pct,
            )
        } else {
            h
        }
        // A holding not yet in the list is put at the top.
        if (idx >= 0) list[idx] = merged else list.add(0, merged)
        _holdings.value = list
        recomputeSummary()
    }

    private fun recomputeSummary() {
        var totalValue = 0.0
        var totalPnl = 0.0
        var totalCost = 0.0
        var dailyPnl = 0.0
        var hasDaily = false
        for (h in _holdings.value) {
            totalCost += if (h.total_cost > 0.0) h.total_cost else h.avg_price * h.quantity_g
            h.market_value?.let { totalValue += it }
            h.total_pnl?.let { totalPnl += it }
            h.daily_pnl?.let { dailyPnl += it; hasDaily = true }
        }
        _summary.value = HoldingsSummary(
            total_cost = round2(totalCost),
            market_value = round2(totalValue),
            total_pnl = round2(totalPnl),
            daily_pnl = if (hasDaily) round2(dailyPnl) else _summary.value.daily_pnl,
            total_pct = if (totalCost > 0) round2(totalPnl / totalCost * 100.0) else null,
        )
    }
    /**
     * Rounds half up to two decimals, e.g. 0.97087 becomes 0.97.
     */
    private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

    fun consumeToast() { _toast.value = null }

    override fun onCleared() {
        // Stops the price stream when the ViewModel is cleared.
        stopLive()
        super.onCleared()
    }
}
