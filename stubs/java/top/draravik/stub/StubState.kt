// Server stand-in for tests and runs: the records it keeps in memory and their JSON forms.
package top.draravik.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class User(
    val id: String,
    val email: String,
    var role: String,
    val inviteCode: String,
    val createdAt: Long = now(),
    var lastLoginAt: Long? = null,
    /** Membership end in epoch ms; a member while it lies in the future. */
    var expiresAt: Long? = null,
    /** Set only by tests: nothing in the stand-in takes payment. */
    var paidEver: Boolean = false,
    var trialClaimed: Boolean = false,
    var invitedBy: String? = null,
    val invited: MutableList<Invited> = CopyOnWriteArrayList(),
    var theme: String = "dark",
    var boxOpacity: Int = 0,
    var banks: List<String> = emptyList(),
    var lowPrice: Double? = null,
    var highPrice: Double? = null,
    var cooldownHours: Int = 6,
    var historyAlertEnabled: Boolean = false,
    var windowWatch: WindowWatch = WindowWatch(),
) {
    val isActive: Boolean get() = (expiresAt ?: 0L) > now()

    /** Adds days to the membership, from now when it has lapsed. */
    internal fun addMemberDays(days: Int) {
        expiresAt = maxOf(now(), expiresAt ?: 0L) + days * DAY
    }

    fun brief() = obj("id" to id, "email" to email, "role" to role)

    fun subscription() = obj(
        "is_active" to isActive, "expires_at" to iso(expiresAt), "banks" to banks,
        "low_price" to lowPrice, "high_price" to highPrice, "cooldown_hours" to cooldownHours,
        "history_alert_enabled" to historyAlertEnabled,
    )
}

class Invited(val email: String, val rewardDays: Int, val awardedAt: Long)

class WindowWatch(var enabled: Boolean = false, var bank: String = "CZB-JCJ", var hours: List<Int> = emptyList(), var intervalMinutes: Int = 5) {
    fun json() = obj(
        "enabled" to enabled, "bank" to bank, "bank_presets" to BANKS.keys.toList(), "hours" to hours,
        "presets" to HOUR_PRESETS, "interval_minutes" to intervalMinutes, "interval_presets" to INTERVAL_PRESETS,
        "cooldown_minutes" to 5,
    )

    companion object {
        val HOUR_PRESETS = listOf(1, 2, 4, 6, 10, 14)
        val INTERVAL_PRESETS = listOf(5, 10, 15, 30)
    }
}

class Quote(val code: String, val name: String, var last: Double, var open: Double, var high: Double, var low: Double, var lastChangeAt: Long, var day: String) {
    fun json(at: Long) = obj(
        "name" to name, "lastPrice" to last, "highPrice" to high, "lowPrice" to low,
        "lastChangeAt" to lastChangeAt, "unchangedMs" to (at - lastChangeAt).coerceAtLeast(0),
    )
}

class Tick(val at: Long, val price: Double)

class DayBar(var open: Double, var high: Double, var low: Double, var close: Double) {
    fun add(price: Double) {
        high = maxOf(high, price); low = minOf(low, price); close = price
    }
}

class Rule(
    val id: Long,
    val userId: String,
    var bankCode: String,
    var alertType: String,
    var ruleKind: String,
    var windowHours: Int?,
    var threshold: Double,
    var retrigger: Double,
    var rearm: Double,
    var minRepeatMinutes: Int,
    var isActive: Boolean = true,
    var isArmed: Boolean = true,
    var lastTriggerPrice: Double? = null,
    var lastTriggeredAt: Long? = null,
    var sentCount: Int = 0,
    var holdingRefId: Long? = null,
)

class AppAlert(val id: Long, val userId: String, val ruleId: Long, val title: String, val body: String, val bankCode: String, val createdAt: Long) {
    fun json() = obj("id" to id, "rule_id" to ruleId.toString(), "title" to title, "body" to body, "bank_code" to bankCode, "created_at" to iso(createdAt))
}

class PushLog(val id: Int, val email: String, val bankName: String, val alertType: String, val price: Double, val threshold: Double, val status: String, val sentAt: Long) {
    fun json() = obj(
        "id" to id, "email" to email, "bank_name" to bankName, "alert_type" to alertType,
        "gold_price" to price, "threshold_price" to threshold, "status" to status, "sent_at" to iso(sentAt),
    )
}

class Holding(
    val id: Long,
    val userId: String,
    val bankCode: String,
    var avgPrice: Double,
    var quantity: Double,
    var totalCost: Double,
    val createdAt: Long = now(),
    var updatedAt: Long = now(),
    /** Quantity held at the end of each Shanghai day (yyyy-MM-dd) the stand-in saw. */
    val dayQuantity: MutableMap<String, Double> = ConcurrentHashMap(),
)

class Trade(val id: Long, val holdingId: Long, val bankCode: String, val side: String, val price: Double, val quantity: Double, val tradeAt: String, val createdAt: Long) {
    fun json() = obj(
        "id" to id, "holding_id" to holdingId, "bank_code" to bankCode, "side" to side, "price" to price,
        "quantity_g" to quantity, "trade_date" to tradeAt.take(10), "trade_time" to tradeAt.drop(11).ifBlank { null },
        "created_at" to iso(createdAt),
    )
}

class Plan(val id: String, val name: String, val days: Int, val price: Double, val tierName: String) {
    fun json() = obj("id" to id, "name" to name, "days" to days, "price" to price, "tier_name" to tierName)
}

class Order(
    val id: String,
    val userId: String,
    val plan: Plan,
    val payType: String,
    val qr: String,
    var status: String = "pending",
    val createdAt: Long = now(),
    var expireAt: Long = createdAt + 2 * HOUR,
    var payTime: Long? = null,
) {
    fun json() = obj(
        "id" to id, "plan_id" to plan.id, "plan_name" to plan.name, "days" to plan.days, "price" to plan.price,
        "pay_type" to payType, "status" to status, "pay_qr" to qr, "aoid" to "AO$id", "pay_time" to iso(payTime),
        "created_at" to iso(createdAt), "expire_at" to iso(expireAt),
    )
}

class KeyCode(val code: String, val tierId: String, val createdAt: Long = now(), var grabbedAt: Long? = null)

class CompensationLog(val id: Int, val scope: String, val days: Int, val note: String?, val targetCount: Int, val emailSent: Int, val emailFailed: Int, val operatorEmail: String, val createdAt: Long) {
    fun json() = obj(
        "id" to id, "scope" to scope, "days" to days, "note" to note, "target_count" to targetCount,
        "email_sent" to emailSent, "email_failed" to emailFailed, "operator_email" to operatorEmail, "created_at" to iso(createdAt),
    )
}

class Issue(
    val id: Long,
    val userId: String,
    val email: String,
    val content: String,
    val images: List<String>,
    var status: String = "pending",
    var adminNote: String? = null,
    val createdAt: Long = now(),
    var updatedAt: Long = createdAt,
    val messages: MutableList<Message> = CopyOnWriteArrayList(),
)

class Message(val id: Long, val issueId: Long, val senderRole: String, val senderId: String, val content: String, val createdAt: Long = now(), var read: Boolean = false) {
    fun json() = obj("id" to id, "issue_id" to issueId, "sender_role" to senderRole, "sender_id" to senderId, "content" to content, "created_at" to iso(createdAt))
}
