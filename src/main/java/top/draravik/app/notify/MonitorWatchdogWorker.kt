/*
 * A periodic WorkManager watchdog that repeats the boot receiver's recovery steps. doWork skips
 * when the user is not logged in or notifications are off. Otherwise it pulls the delivery box and
 * re-ensures the watcher, the foreground service and the alert schedule. Any exception becomes a
 * retry, so WorkManager reruns the job.
 */
package top.draravik.app.notify

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

import top.draravik.app.GoldAlertApp

/**
 * 手机端看门狗：周期拉投递箱 + 确认两条监控在线。
 */
class MonitorWatchdogWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            // A non-GoldAlertApp context reports success, so WorkManager does not keep retrying a
            // job that cannot run.
            val app = applicationContext as? GoldAlertApp ?: return Result.success()
            app.container.init()
            // The token is read from currentToken, while the notify switch is read from the first
            // value of its flow.
            val token = app.container.tokenStore.currentToken
            val notifyOn = app.container.tokenStore.appNotifyEnabledFlow.first()
            if (token.isNullOrBlank() || !notifyOn) {
                Log.i(TAG, "看门狗巡检：未登录或已关闭通知，跳过")
                return Result.success()
            }
            AlertDelivery.pullAndNotify(app.container, applicationContext)
            app.container.startPriceAlertWatcher()
            PriceAlertService.start(applicationContext)
            AlertScheduler.schedule(applicationContext)
            Log.i(TAG, "看门狗巡检：投递箱+监控已确认")
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "看门狗巡检失败: ${e.message}")
            // Retry, not failure, keeps the periodic job alive and lets WorkManager back off
            // before the next attempt.
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "MonitorWatchdog"
        private const val WORK_NAME = "price_alert_watchdog"

        fun schedule(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and the job waits for
            // any connected network.
            val request = PeriodicWorkRequestBuilder<MonitorWatchdogWorker>(
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP means repeated schedule calls leave an existing job and its timer untouched
            // instead of restarting it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
