/*
 * Runs price alerts inside the app process for as long as the user is logged in and the
 * app-notification switch is on. While that holds, it keeps a foreground service and a scheduler
 * running and loads the active rules. It also runs parallel loops: a snapshot poll, a periodic
 * rule refresh, an inbox pull, an SSE event stream, and observers for the monitor settings. Every
 * price map from a poll or SSE event goes through evaluate. Evaluate checks each price rule
 * against its armed or last-trigger state in AlertRuleStateStore and posts at most one
 * notification per bank and direction. When eligibility flips, collectLatest cancels the running
 * session, and its finally block stops every loop and the SSE client.
 */
package top.draravik.app.notify

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.local.TokenStore
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.repo.AlertRepo
import top.draravik.app.data.repo.PriceRepo
import top.draravik.app.net.SseClient
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.MoneyFmt

/**
 * App 进程内监听金价并发出本地通知。
 */
class AppPriceAlertWatcher(
    private val appContext: Context,
    private val tokenStore: TokenStore,
    private val alertRepo: AlertRepo,
    private val priceRepo: PriceRepo,
    private val sseClient: SseClient,
    private val scope: CoroutineScope
) {

    /**
     * Holds each rule's armed flag and last trigger locally, and is pruned to the rule ids the
     * server currently lists.
     */
    private val stateStore = AlertRuleStateStore(appContext)
    private var watchJob: Job? = null

    @Volatile
    private var rules: List<AlertRule> = emptyList()

    /**
     * Once the launched job finishes or its scope is cancelled, this turns false and start can
     * launch a fresh watcher.
     */
    val isRunning: Boolean get() = watchJob?.isActive == true

    fun start() {
        // A repeated call while the job is active does nothing, so the loops are never doubled.
        if (isRunning) return
        AlertNotificationHelper.ensureChannel(appContext)
        watchJob = scope.launch {
            // distinctUntilChanged stops a token change with the same eligibility from restarting
            // the session. collectLatest cancels the previous session block when eligibility
            // changes, which runs its finally clean-up.
            combine(tokenStore.tokenFlow, tokenStore.appNotifyEnabledFlow) { token, enabled ->
                !token.isNullOrBlank() && enabled
            }.distinctUntilChanged().collectLatest { eligible ->
                if (!eligible) {
                    // Returning here starts no loops, so rules stay empty until the next eligible
                    // emission.
                    rules = emptyList()
                    AlertScheduler.cancel(appContext)
                    PriceAlertService.stop(appContext)
                    Log.i(TAG, "本地提醒待机：未登录或已关闭 App 通知开关")
                    return@collectLatest
                }
                // Missing permission is only logged; the session still runs, and showPriceAlert
                // later reports whether anything was posted.
                if (!AlertNotificationHelper.canPostNotifications(appContext)) {
                    Log.w(TAG, "App 通知已开但系统未授权 POST_NOTIFICATIONS")
                }
                PriceAlertService.start(appContext)
                AlertScheduler.schedule(appContext)
                // currentToken is checked separately from the flow value, and tokenStore.init()
                // runs before the first rule fetch when it is blank.
                if (tokenStore.currentToken.isNullOrBlank()) {
                    tokenStore.init()
                }
                refreshRules()
                // The first fetch can yield no active rules, either on error or from an empty
                // list, so one retry runs 2 s later.
                if (rules.isEmpty()) {
                    delay(2_000)
                    refreshRules()
                }

                // Each child is launched in the session's scope and is cancelled again explicitly
                // in the finally block.
                val monitorObserveJob = launch {
                    tokenStore.monitorOngoingFlow.collect { on ->
                        if (on) PriceAlertService.start(appContext) else PriceAlertService.stop(appContext)
                    }
                }
                val monitorPriceJob = launch {
                    tokenStore.monitorLivePriceFlow.collect { _ ->
                        AlertNotificationHelper.pushMonitorUpdate(appContext, forceVisual = true)
                    }
                }
                val monitorBankJob = launch {
                    tokenStore.monitorBankFlow.collect { _ ->
                        AlertNotificationHelper.pushMonitorUpdate(appContext, forceVisual = true)
                    }
                }

                // Polls once at once, then every POLL_MS (12 s) until the session is cancelled.
                val pollJob = launch {
                    pollOnce("startup")
                    while (isActive) {
                        delay(POLL_MS)
                        pollOnce("poll")
                    }
                }
                // Refreshes every RULE_REFRESH_MS (5 min) and skips the refresh when currentToken
                // is null.
                val ruleJob = launch {
                    while (isActive) {
                        delay(RULE_REFRESH_MS)
                        if (tokenStore.currentToken != null) refreshRules()
                    }
                }
                // Exceptions are caught so one failed pull does not end the loop. Nothing is
                // pulled unless the application object is a GoldAlertApp.
                val inboxJob = launch {
                    while (isActive) {
                        try {
                            (appContext.applicationContext as? GoldAlertApp)?.let { app ->
                                AlertDelivery.pullAndNotify(app.container, appContext)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "投递箱拉取失败: ${e.message}")
                        }
                        delay(INBOX_MS)
                    }
                }
                // Started once here and stopped once in the finally block below, since the
                // client counts its starts; it reconnects by itself.
                sseClient.start()
                val sseJob = launch {
                    while (isActive) {
                        try {
                            sseClient.events.collect { event ->
                                if (event.prices.isEmpty()) return@collect
                                evaluate(event.prices, source = "sse")
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "SSE 事件处理失败，稍后继续: ${e.message}")
                            // Waits 3 s after an exception before collecting again.
                            delay(3_000)
                        }
                    }
                }
                // awaitCancellation keeps the session open until collectLatest or the owning scope
                // cancels it, then finally releases everything.
                try {
                    Log.i(TAG, "监听开始 SSE+轮询+投递箱 rules=${rules.size}")
                    awaitCancellation()
                } finally {
                    pollJob.cancel()
                    ruleJob.cancel()
                    inboxJob.cancel()
                    sseJob.cancel()
                    monitorObserveJob.cancel()
                    monitorPriceJob.cancel()
                    monitorBankJob.cancel()
                    sseClient.stop()
                    Log.i(TAG, "监听结束，已释放 SSE")
                }
            }
        }
    }

    /**
     * Loading is ignored; errors and empty snapshots are only logged, so evaluate runs only on a
     * non-empty map.
     */
    private suspend fun pollOnce(source: String) {
        when (val r = priceRepo.snapshot()) {
            is ApiResult.Success -> {
                val prices = r.data.prices
                if (prices.isNotEmpty()) {
                    Log.d(TAG, "快照评估 source=$source banks=${prices.size}")
                    evaluate(prices, source)
                } else {
                    Log.w(TAG, "快照为空 source=$source")
                }
            }
            is ApiResult.Error -> Log.w(TAG, "快照失败 source=$source: ${r.message}")
            ApiResult.Loading -> Unit
        }
    }

    /**
     * On error the previous rules list is kept. prune receives every listed id, including inactive
     * rules, so their stored state survives.
     */
    private suspend fun refreshRules() {
        when (val r = alertRepo.list()) {
            is ApiResult.Success -> {
                rules = r.data.rules.filter { it.is_active }
                stateStore.prune(r.data.rules.map { it.id }.toSet())
                val total = rules.size
                // A blank rule_kind counts as "price", the same default evaluate uses.
                val priceCount = rules.count { it.rule_kind.ifBlank { "price" } == "price" }
                Log.i(TAG, "规则已刷新 count=$total price类=$priceCount")
            }
            is ApiResult.Error -> Log.w(TAG, "规则刷新失败: ${r.message}")
            ApiResult.Loading -> Unit
        }
    }

    /**
     * Pushes the monitor update first, then collects firing rules. Rules of any kind other than
     * price are skipped.
     */
    private fun evaluate(prices: Map<String, BankPrice>, source: String) {
        AlertNotificationHelper.pushMonitorUpdate(appContext, prices)
        val hits = mutableListOf<Candidate>()
        val now = System.currentTimeMillis()
        for (rule in rules) {
            if (rule.rule_kind.ifBlank { "price" } != "price") continue
            // Tries the exact bank key first, then a case-insensitive match. A rule whose bank is
            // absent is skipped.
            val bank = prices[rule.bank_code]
                ?: prices.entries.firstOrNull { it.key.equals(rule.bank_code, ignoreCase = true) }?.value
                ?: continue
            if (bank.lastPrice.isNaN() || bank.lastPrice.isInfinite() || bank.lastPrice <= 0.0) continue
            val threshold = rule.effective_threshold_price ?: rule.threshold_price
            if (threshold.isNaN() || threshold.isInfinite() || threshold <= 0.0) continue

            // Local state wins. Without it, the state is seeded from the server's armed flag, last
            // trigger price and parsed trigger time.
            val local = stateStore.get(rule) ?: AlertRuleStateStore.State(
                armed = rule.is_armed,
                lastTriggerPrice = rule.last_trigger_price,
                lastTriggerAtMs = parseServerTs(rule.last_triggered_at),
                configKey = stateStore.configKeyOf(rule)
            )

            // An armed rule fires on crossing: "high" when price >= threshold, "low" when price <=
            // threshold. Any other alert_type never fires.
            val fired = if (local.armed) {
                when (rule.alert_type) {
                    "high" -> bank.lastPrice >= threshold
                    "low" -> bank.lastPrice <= threshold
                    else -> false
                }
            } else {
                // Example: a "high" rule with threshold 500 and rearm_delta_price 2 rearms only at
                // price <= 498. The gap is at least 0.01.
                val rearmGap = maxOf(0.01, rule.rearm_delta_price)
                val rearm = when (rule.alert_type) {
                    "high" -> bank.lastPrice <= threshold - rearmGap
                    "low" -> bank.lastPrice >= threshold + rearmGap
                    else -> false
                }
                if (rearm) {
                    // Rearming clears the last trigger and does not fire in the same pass; the
                    // next price decides.
                    stateStore.put(rule, armed = true, lastTriggerPrice = null, lastTriggerAtMs = 0L)
                    Log.i(TAG, "规则 ${rule.id} 缓冲重置，重新武装")
                    false
                } else {
                    val last = local.lastTriggerPrice
                    // A disarmed rule with no recorded trigger can only wait to be rearmed.
                    if (last == null || local.lastTriggerAtMs <= 0L) {
                        false
                    } else {
                        // Example: "high", last 505, retrigger step 3, min_repeat_minutes 10. The
                        // rule fires again at price >= 508 once 10 minutes have passed. Negative
                        // minutes count as 0.
                        val minInterval = rule.min_repeat_minutes.coerceAtLeast(0) * 60_000L
                        val step = maxOf(0.01, rule.retrigger_delta_price)
                        val stepUp = rule.alert_type == "high" && bank.lastPrice >= last + step
                        val stepDown = rule.alert_type == "low" && bank.lastPrice <= last - step
                        val timeOk = now - local.lastTriggerAtMs >= minInterval
                        (stepUp || stepDown) && timeOk
                    }
                }
            }

            if (!fired) continue
            hits += Candidate(rule, bank.lastPrice, threshold)
        }

        // 同银行+方向合并为一条（多条规则穿越只通知最近阈值一条）
        val grouped = hits.groupBy { (rule, _, _) ->
            "${rule.bank_code.lowercase()}|${rule.alert_type}"
        }
        for ((_, group) in grouped) {
            // The hit closest to its own threshold wins. Example: price 510 crosses thresholds 500
            // and 505, and 505 is chosen.
            val best = group.minBy { (_, price, thr) -> kotlin.math.abs(price - thr) }
            val (rule, price, threshold) = best
            val kind = if (rule.alert_type == "low") "低于" else "高于"
            val bankName = BankCatalog.name(rule.bank_code)
                .ifBlank { rule.bank_name.ifBlank { rule.bank_code } }
            val priceText = "现价 ${MoneyFmt.price(price)} 已$kind 阈值 ${MoneyFmt.price(threshold)}"
            // 投递箱若已弹出同一规则，只记录状态不再重复通知
            if (!NotifyDedupe.take(appContext, "rule:${rule.id}")) {
                // Every rule in the group is still disarmed with this price and time, so the next
                // pass does not fire them again.
                for ((r, p, _) in group) stateStore.put(r, armed = false, lastTriggerPrice = p, lastTriggerAtMs = now)
                Log.i(TAG, "本波已由投递箱弹出，跳过本地重复 rule=${rule.id}")
                continue
            }
            // Example: a rule id equal to Int.MAX_VALUE reduces to 0, which is mapped to 1 so the
            // id is never 0.
            val notifId = (rule.id % Int.MAX_VALUE).toInt().let { if (it == 0) 1 else it }
            if (AlertNotificationHelper.showPriceAlert(
                    appContext,
                    notifId,
                    "金价提醒 · $bankName",
                    priceText
                )
            ) {
                // State is recorded only when the notification was posted.
                for ((r, p, _) in group) stateStore.put(r, armed = false, lastTriggerPrice = p, lastTriggerAtMs = now)
                if (group.size > 1) {
                    Log.i(TAG, "同波穿越 ${group.size} 条规则，只通知最近阈值 rule=${rule.id} $priceText")
                } else {
                    Log.i(TAG, "已通知 source=$source rule=${rule.id} $priceText")
                }
            } else {
                // No state is written here, so the rule stays armed and fires again on the next
                // price.
                Log.w(TAG, "触达但未弹出 source=$source rule=${rule.id}（检查通知权限/渠道）")
            }
        }
    }

    /** UTC 毫秒时间戳；解析失败或为空返回 0。*/
    private fun parseServerTs(ts: String?): Long {
        if (ts.isNullOrBlank()) return 0L
        // ISO 8601
        runCatching { return Instant.parse(ts).toEpochMilli() }
        // 兼容 "yyyy-MM-dd HH:mm:ss"（视为 Asia/Shanghai 本地时间）
        runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            // A parse failure throws inside runCatching and falls through to return 0. The return
            // inside runCatching exits parseServerTs itself.
            return fmt.parse(ts)?.time ?: 0L
        }
        return 0L
    }

    /**
     * Destructured positionally as (rule, price, threshold) in the grouping and state updates.
     */
    private data class Candidate(val rule: AlertRule, val price: Double, val threshold: Double)

    companion object {
        private const val TAG = "AppPriceAlert"
        /**
         * Snapshot poll every 12 s, inbox pull every 20 s, rule refresh every 5 minutes.
         */
        private const val POLL_MS = 12_000L
        private const val INBOX_MS = 20_000L
        private const val RULE_REFRESH_MS = 300_000L
    }
}
