/*
 * Persists per-rule trigger state in a private SharedPreferences file, as a key group named
 * rule_<id> for each rule. put writes the group along with a signature of the rule's trigger
 * settings. get returns the state only while that signature still matches the rule, so an edited
 * rule starts fresh. prune deletes groups whose id is not in the given set.
 */
package top.draravik.app.notify

import android.content.Context
import android.content.SharedPreferences
import top.draravik.app.data.model.AlertRule

/**
 * 规则触发状态存储。
 *
 * 每条规则一份独立状态：
 *   armed        —— 当前是否武装
 *   lastTriggerPrice / lastTriggerAtMs —— 上次触发时的价格与时间
 *   configKey   —— 规则"触发相关配置"的快照。规则被改（价格/类型/kind/抖动/限制）后，
 *                  快照变化 → 旧状态不再返回 → 按新规则重新判定。
 *
 * 注意：currentPrice 不写入快照。
 */
class AlertRuleStateStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class State(
        val armed: Boolean,
        val lastTriggerPrice: Double?,
        val lastTriggerAtMs: Long,
        val configKey: String
    )

    /** 规则触发相关配置签名（变化即视为规则被改）。currentPrice 不参与。 */
    fun configKeyOf(rule: AlertRule): String {
        // The effective threshold wins when present. Fields are joined with |, and a null field
        // becomes the text null, so a delta that appears or disappears also changes the key.
        val threshold = rule.effective_threshold_price ?: rule.threshold_price
        return "${rule.alert_type}|${rule.rule_kind}|$threshold|" +
            "${rule.retrigger_delta_price}|${rule.rearm_delta_price}|${rule.min_repeat_minutes}"
    }

    /** 取规则状态；configKey 不匹配或无 armed 记录时返回 null（调用方按全新判定）。 */
    fun get(rule: AlertRule): State? {
        val p = prefix(rule.id)
        // A missing signature, a changed signature or a missing armed flag each return null, so a
        // partly written group reads as no state.
        val key = prefs.getString("$p.cfg", null) ?: return null
        if (key != configKeyOf(rule)) return null
        if (!prefs.contains("$p.armed")) return null
        // The price is stored as raw long bits so the exact double round-trips. No price is marked
        // by the key being absent, not by a sentinel value.
        val lastPrice = if (prefs.contains("$p.lastPx"))
            java.lang.Double.longBitsToDouble(prefs.getLong("$p.lastPx", 0L)) else null
        return State(
            armed = prefs.getBoolean("$p.armed", true),
            lastTriggerPrice = lastPrice,
            lastTriggerAtMs = prefs.getLong("$p.lastAt", 0L),
            configKey = key
        )
    }

    fun put(rule: AlertRule, armed: Boolean, lastTriggerPrice: Double?, lastTriggerAtMs: Long) {
        val p = prefix(rule.id)
        // The whole group is written in one editor, and commit blocks until it is stored, so a
        // following get sees it. A null price removes the old lastPx key instead of keeping it.
        prefs.edit().apply {
            putString("$p.cfg", configKeyOf(rule))
            putBoolean("$p.armed", armed)
            putLong("$p.lastAt", lastTriggerAtMs)
            if (lastTriggerPrice != null)
                putLong("$p.lastPx", java.lang.Double.doubleToRawLongBits(lastTriggerPrice))
            else remove("$p.lastPx")
        }.commit()
    }

    /** 清理已删/不存在的规则状态（按当前有效规则 id 集合）。 */
    fun prune(validIds: Set<Long>) {
        // Takes the text before the first dot of every key, e.g. rule_42.cfg gives rule_42 and id
        // 42. A prefix whose id does not parse becomes -1 and counts as stale unless -1 is in
        // validIds.
        val stale = prefs.all.keys
            .map { it.substringBefore('.') }
            .filter { it.startsWith("rule_") }
            .filter { keyPrefix ->
                val ruleId = keyPrefix.removePrefix("rule_").toLongOrNull() ?: -1
                ruleId !in validIds
            }
            .toSet()
        if (stale.isEmpty()) return
        val ed = prefs.edit()
        // Removes every key of each stale group. apply writes asynchronously, unlike put.
        prefs.all.keys.filter { k -> stale.any { k == it || k.startsWith("$it.") } }
            .forEach { ed.remove(it) }
        ed.apply()
    }

    private fun prefix(id: Long) = "rule_$id"

    companion object {
        private const val PREFS = "alert_rule_state"
    }
}
