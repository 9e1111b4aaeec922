/*
 * Handles the wake-up alarm broadcast. It extends the broadcast with goAsync, holds a partial wake
 * lock capped at 20 seconds, and does the work on an IO coroutine. With a token and app
 * notifications enabled, it pulls triggered alerts through AlertDelivery and starts the price
 * watcher. The finally block then schedules the next alarm, releases the lock and finishes the
 * broadcast, so the chain continues even when delivery is skipped or fails.
 */
package top.draravik.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import top.draravik.app.GoldAlertApp

/**
 * 唤醒闹钟接收器。
 *
 * 收到 ALERT_WAKE 广播（由 [AlertScheduler] 排的闹钟触发）→
 * goAsync + PARTIAL_WAKE_LOCK（最多 20 秒）：
 *   1) 有 token 且开启了通知时，拉取规则触发 → 通知（AlertDelivery），并启动 watcher
 *   2) 排下一次唤醒闹钟
 *   3) 释放锁 + finish
 */
class AlertWakeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AlertWake"
        const val ACTION = "top.draravik.app.action.ALERT_WAKE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions return before goAsync, so no pending result is left open.
        if (intent?.action != ACTION) return
        // Keeps the broadcast alive after onReceive returns. finish must be called once, and the
        // finally block does this.
        val pending = goAsync()
        val appCtx = context.applicationContext
        val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        @Suppress("DEPRECATION")
        val wl: PowerManager.WakeLock? =
            pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "goldalert:alertwake")
        // The timeout releases the lock if the work runs past 20 seconds. If acquire fails, the
        // work runs without the lock.
        try { wl?.acquire(20 * 1000L) } catch (_: Exception) {}

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val app = appCtx as? GoldAlertApp ?: return@launch
                app.container.init()
                val token = app.container.tokenStore.currentToken
                val enabled = app.container.tokenStore.appNotifyEnabledFlow.first()
                // Each early return still runs the finally block, so the next alarm is scheduled
                // even when notifications are off.
                if (token.isNullOrBlank() || !enabled) return@launch
                // 1) 拉取规则触发 → 通知
                AlertDelivery.pullAndNotify(app.container, appCtx)
                // 2) 启动 watcher
                try { app.container.startPriceAlertWatcher() } catch (e: Exception) {
                    Log.w(TAG, "闹钟拉起 watcher: ${e.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "闹钟投递失败: ${e.message}")
            } finally {
                // 3) 排下一次唤醒闹钟
                AlertScheduler.schedule(appCtx)
                // The isHeld check is needed because the timeout may already have released the
                // lock.
                try { if (wl != null && wl.isHeld) wl.release() } catch (_: Exception) {}
                pending.finish()
            }
        }
    }
}
