/*
 * Restores gold price monitoring after a device boot, a locked boot or an app update. onReceive
 * ignores other actions and keeps the broadcast alive with goAsync while an IO coroutine
 * initialises the container and reads the stored token and notify switch. Only when both allow it
 * does the coroutine pull the delivery box, start the watcher and the foreground service, and
 * schedule alerts.
 */
package top.draravik.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import top.draravik.app.GoldAlertApp

/**
 * 开机自启 + 应用更新后自启监控。
 */
class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.LOCKED_BOOT_COMPLETED" &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        // goAsync lets work continue after onReceive returns, but the pending result must be
        // finished, which the finally block does on every path.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // If the application is not GoldAlertApp, only the service is started, with no
                // login or notify checks.
                val app = context.applicationContext as? GoldAlertApp ?: run {
                    PriceAlertService.start(context.applicationContext)
                    return@launch
                }
                app.container.init()
                val token = app.container.tokenStore.tokenFlow.first()
                val enabled = app.container.tokenStore.appNotifyEnabledFlow.first()
                // A null or blank token, or notifications turned off, ends the coroutine with
                // nothing started; finally still runs.
                if (token.isNullOrBlank() || !enabled) return@launch
                AlertDelivery.pullAndNotify(app.container, context.applicationContext)
                app.container.startPriceAlertWatcher()
                PriceAlertService.start(context.applicationContext)
                AlertScheduler.schedule(context.applicationContext)
                Log.i(TAG, "开机/更新后已恢复金价监控")
            } catch (e: Exception) {
                Log.w(TAG, "开机恢复监控失败: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "BootCompleted"
    }
}
