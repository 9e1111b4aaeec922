// Server stand-in for tests and runs: alert rules, their evaluation on each tick, the app-alert inbox and push logs.
package top.draravik.stub

import java.util.Locale

private val KINDS = setOf("price", "window", "pct", "pnl")

private fun money(v: Double) = String.format(Locale.US, "%.2f", v)

fun StubServer.ruleOf(call: Call): Rule = rules[call.id()]?.takeIf { it.userId == call.user.id } ?: fail(404, "规则不存在")

/** Threshold a rule fires at: the window's earlier extreme, a signed percent, or the set price/amount. */
fun StubServer.effectiveThreshold(rule: Rule, before: Long = Long.MAX_VALUE): Double? = when (rule.ruleKind) {
    "window" -> windowExtreme(rule.bankCode, rule.windowHours ?: 0, rule.alertType == "high", before)
    "pct" -> if (rule.alertType == "low") -kotlin.math.abs(rule.threshold) else kotlin.math.abs(rule.threshold)
    else -> rule.threshold
}

/** What a rule watches: the price, today's change in percent, or the user's P&L on the bank. */
private fun StubServer.ruleValue(rule: Rule, quote: Quote): Double? = when (rule.ruleKind) {
    "pct" -> if (quote.open > 0) (quote.last - quote.open) / quote.open * 100.0 else null
    "pnl" -> holdings.values
        .filter { it.userId == rule.userId && it.bankCode == rule.bankCode && (rule.holdingRefId == null || it.id == rule.holdingRefId) }
        .takeIf { it.isNotEmpty() }?.sumOf { (quote.last - it.avgPrice) * it.quantity }
    else -> quote.last
}

fun StubServer.ruleJson(rule: Rule) = obj(
    "id" to rule.id, "bank_code" to rule.bankCode, "bank_name" to BANKS[rule.bankCode].orEmpty(),
    "alert_type" to rule.alertType, "rule_kind" to rule.ruleKind, "window_hours" to rule.windowHours,
    "threshold_price" to rule.threshold,
    "effective_threshold_price" to if (rule.ruleKind == "window") effectiveThreshold(rule) else null,
    "retrigger_delta_price" to rule.retrigger, "rearm_delta_price" to rule.rearm,
    "min_repeat_minutes" to rule.minRepeatMinutes, "is_active" to rule.isActive, "is_armed" to rule.isArmed,
    "last_trigger_price" to rule.lastTriggerPrice, "last_triggered_at" to iso(rule.lastTriggeredAt),
    "sent_count" to rule.sentCount, "holding_ref_id" to rule.holdingRefId,
)

/** Reads an AlertRuleReq body into [rule] (a new one when null). */
private fun StubServer.readRule(call: Call, rule: Rule?): Rule = with(call) {
    val bank = str("bank_code") ?: fail(400, "缺少银行")
    if (bank !in BANKS) fail(400, "未知银行")
    val type = str("alert_type")
    if (type != "high" && type != "low") fail(400, "提醒方向无效")
    val kind = str("rule_kind")?.ifBlank { null } ?: "price"
    if (kind !in KINDS) fail(400, "规则类型无效")
    val threshold = dbl("threshold_price") ?: fail(400, "缺少阈值")
    val retrigger = dbl("retrigger_delta_price") ?: fail(400, "缺少续报差")
    val rearm = dbl("rearm_delta_price") ?: fail(400, "缺少重置缓冲")
    val minRepeat = int("min_repeat_minutes") ?: fail(400, "缺少最短间隔")
    if (minRepeat !in 0..1440) fail(400, "最短间隔须在 0~1440 分钟")
    val hours = int("window_hours")
    if (kind == "window" && (hours == null || hours <= 0)) fail(400, "缺少时段")
    if ((kind == "price" || kind == "pct") && threshold <= 0) fail(400, "阈值须大于 0")
    if (kind != "window" && (retrigger <= 0 || rearm <= 0)) fail(400, "续报差与重置缓冲须大于 0")
    val r = rule ?: Rule(nextId(), user.id, bank, type, kind, hours, threshold, retrigger, rearm, minRepeat)
    r.bankCode = bank; r.alertType = type; r.ruleKind = kind; r.windowHours = if (kind == "window") hours else null
    r.threshold = threshold; r.retrigger = retrigger; r.rearm = rearm; r.minRepeatMinutes = minRepeat
    // A changed rule starts armed again.
    r.isArmed = true; r.lastTriggerPrice = null
    return r
}

/**
 * Runs on each tick for members' active rules. An armed rule fires on crossing its threshold; a
 * fired rule re-arms once the value moves back by max(0.01, rearm), or re-fires after moving on
 * by max(0.01, retrigger) and min_repeat_minutes. Window rules fire on a new high/low of their
 * window, at most every min_repeat_minutes.
 */
internal fun StubServer.evaluateRules(at: Long) {
    for (rule in rules.values) {
        if (!rule.isActive) continue
        val user = users[rule.userId]?.takeIf { it.isActive } ?: continue
        val quote = quotes[rule.bankCode] ?: continue
        val value = ruleValue(rule, quote) ?: continue
        val threshold = effectiveThreshold(rule, before = at) ?: continue
        val high = rule.alertType == "high"
        val intervalOk = at - (rule.lastTriggeredAt ?: 0L) >= rule.minRepeatMinutes * MINUTE
        val fired = when {
            rule.ruleKind == "window" -> (if (high) value > threshold else value < threshold) && intervalOk
            rule.isArmed -> if (high) value >= threshold else value <= threshold
            else -> {
                val gap = maxOf(0.01, rule.rearm)
                if (if (high) value <= threshold - gap else value >= threshold + gap) {
                    rule.isArmed = true
                    rule.lastTriggerPrice = null
                    false
                } else {
                    val last = rule.lastTriggerPrice
                    val step = maxOf(0.01, rule.retrigger)
                    last != null && (if (high) value >= last + step else value <= last - step) && intervalOk
                }
            }
        }
        if (!fired) continue
        rule.isArmed = false
        rule.lastTriggerPrice = round2(value)
        rule.lastTriggeredAt = at
        rule.sentCount++
        val dir = if (high) "高于" else "低于"
        val body = when (rule.ruleKind) {
            "window" -> "现价 ${money(quote.last)} 创 ${rule.windowHours} 小时${if (high) "新高" else "新低"}（此前 ${money(threshold)}）"
            "pct" -> "今日涨跌 ${money(value)}% 已$dir 阈值 ${money(threshold)}%"
            "pnl" -> "持仓收益 ${money(value)} 元 已$dir 阈值 ${money(threshold)} 元"
            else -> "现价 ${money(quote.last)} 已$dir 阈值 ${money(threshold)}"
        }
        val alert = AppAlert(nextId(), user.id, rule.id, "金价提醒 · ${quote.name}", body, rule.bankCode, at)
        appAlerts[alert.id] = alert
        pushLogs += PushLog(pushLogs.size + 1, user.email, quote.name, rule.alertType, quote.last, threshold, "sent", at)
    }
}

internal fun StubServer.alertRoutes() {
    route("GET", "api/subscription/alert-rules") {
        obj("rules" to rules.values.filter { it.userId == user.id }.sortedBy { it.id }.map { ruleJson(it) })
    }

    route("POST", "api/subscription/alert-rules") {
        if (!user.isActive) fail(403, "预警功能需开通会员")
        val rule = readRule(this, null)
        rules[rule.id] = rule
        obj("success" to true, "id" to rule.id, "message" to "已添加")
    }

    route("PUT", "api/subscription/alert-rules/{id}") {
        if (!user.isActive) fail(403, "预警功能需开通会员")
        readRule(this, ruleOf(this))
        obj("success" to true, "message" to "已更新")
    }

    route("PUT", "api/subscription/alert-rules/{id}/toggle") {
        val rule = ruleOf(this)
        rule.isActive = !rule.isActive
        if (rule.isActive) { rule.isArmed = true; rule.lastTriggerPrice = null }
        obj("success" to true, "is_active" to rule.isActive)
    }

    route("DELETE", "api/subscription/alert-rules/{id}") {
        rules.remove(ruleOf(this).id)
        obj("success" to true, "message" to "已删除")
    }

    route("GET", "api/subscription/app-alerts") {
        obj("alerts" to appAlerts.values.filter { it.userId == user.id }.sortedBy { it.id }.map { it.json() })
    }

    route("POST", "api/subscription/app-alerts/ack") {
        val ids = list("ids").orEmpty().mapNotNull { it.toDoubleOrNull()?.toLong() }
        val removed = ids.count { id -> appAlerts[id]?.takeIf { it.userId == user.id }?.let { appAlerts.remove(id) } != null }
        obj("success" to true, "message" to "已确认 $removed 条")
    }
}
