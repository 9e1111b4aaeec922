/*
 * Keeps the most recent subscription from GoldApi in a state flow and works out from it whether
 * the subscription is active and when it expires. It also passes window-watch settings calls
 * through safeApi. Until refresh() succeeds, the value is null, so isActive() returns false and
 * expiryMs() returns 0.
 */
package top.draravik.app.data.repo

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.SimpleResp
import top.draravik.app.data.model.Subscription
import top.draravik.app.data.model.WindowWatchReq
import top.draravik.app.data.model.WindowWatchSettings

/**
 * 订阅仓库：持有最近一次订阅查询结果作为全局状态源。
 * 通过 [subscription] Flow 暴露订阅变化。
 */
class SubscriptionRepo(private val api: GoldApi) : BaseRepository() {

    /**
     * Only refresh() writes this, and it stores the response's subscription as is, including null.
     */
    private val _subscription = MutableStateFlow<Subscription?>(null)
    val subscription = _subscription.asStateFlow()

    /**
     * 是否有效订阅：is_active=true 且未过期（expires_at > 现在）。
     * expires_at 可能是 ISO-8601（带 T/Z）或 "yyyy-MM-dd HH:mm:ss"，按格式分别解析。
     */
    fun isActive(): Boolean {
        val s = _subscription.value ?: return false
        if (!s.is_active) return false
        val exp = s.expires_at ?: return false
        if (exp.isBlank()) return false
        // Any unparsable expiry gives 0, which is never later than now, so it counts as inactive.
        return parseExpiryMs(exp) > System.currentTimeMillis()
    }

    suspend fun refresh(): ApiResult<Subscription?> = safeApi("获取订阅信息失败") {
        val r = api.getSubscription()
        // The value is stored only once getSubscription() returns; if the call throws, the
        // previous value stays.
        r.subscription.also { _subscription.value = it }
    }

    private fun parseExpiryMs(iso: String): Long = runCatching {
        // Strings with 'T' get 'Z' appended if missing and are read as UTC; the rest are read as
        // Shanghai local time.
        if (iso.contains('T')) {
            // ISO-8601 UTC：统一交给 Instant.parse 处理
            Instant.parse(if (iso.endsWith('Z') || iso.endsWith('z')) iso else iso.trim() + "Z").toEpochMilli()
        } else {
            // "yyyy-MM-dd HH:mm:ss" 按 Asia/Shanghai
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
                .parse(iso.trim())?.time ?: 0L
        }
    }.getOrDefault(0L)

    /** 到期时间（毫秒），无订阅、无到期时间或解析失败为 0。 */
    fun expiryMs(): Long {
        val exp = _subscription.value?.expires_at ?: return 0L
        return parseExpiryMs(exp)
    }

    // ────────── 近期高低价提醒 ──────────

    suspend fun getWindowWatch(): ApiResult<WindowWatchSettings?> = safeApi("获取近期高低价提醒失败") {
        // Only the window_watch field is returned, and it may be null.
        api.getWindowWatch().window_watch
    }

    suspend fun updateWindowWatch(req: WindowWatchReq): ApiResult<SimpleResp> = safeApi("保存近期高低价提醒失败") {
        api.updateWindowWatch(req)
    }
}
