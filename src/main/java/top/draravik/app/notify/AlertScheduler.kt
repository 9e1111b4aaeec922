/*
 * Arms a one-shot wake-up alarm one interval ahead, which broadcasts to AlertWakeReceiver. The
 * receiver calls schedule again when done, so the alarms form a repeating chain. schedule and
 * cancel build the same PendingIntent from a fixed request code and action. A new schedule
 * therefore replaces the pending alarm, and cancel removes it.
 */
package top.draravik.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * 闹钟调度器。
 *
 * 每次在 INTERVAL_MS 后排一次闹钟广播 ALERT_WAKE；广播由 AlertWakeReceiver 处理，
 * 处理完后再排下一次。
 *
 * 优先用精确闹钟（setExactAndAllowWhileIdle）；API31+ 未获精确闹钟权限或被拒时
 * 退到 setAndAllowWhileIdle。
 */
object AlertScheduler {
    private const val TAG = "AlertScheduler"
    private const val REQ_CODE = 7101
    /**
     * Gap between wake-ups, 60 seconds. It is counted from when schedule runs, so receiver
     * processing time adds to each cycle.
     */
    const val INTERVAL_MS = 60_000L

    /** 排下一次唤醒闹钟（INTERVAL_MS 后）。 */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pending(app)
        // Wall-clock time, to match RTC_WAKEUP, which wakes the device when the alarm fires.
        val at = System.currentTimeMillis() + INTERVAL_MS
        try {
            // canScheduleExactAlarms exists only from API 31, and earlier versions go straight to
            // the exact call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // API31+ 未授予精确闹钟 → 退回非精确闹钟
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        } catch (e: SecurityException) {
            // The exact call can still throw if permission is missing or revoked, so this path
            // retries once with an inexact alarm.
            Log.w(TAG, "精确闹钟被拒，退回非精确: ${e.message}")
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } catch (e2: Exception) {
                Log.e(TAG, "排闹钟失败: ${e2.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "排闹钟失败: ${e.message}")
        }
    }

    /** 撤销唤醒闹钟。 */
    fun cancel(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Failures are swallowed, so cancelling when no alarm is set has no visible effect.
        try { am.cancel(pending(app)) } catch (e: Exception) { /* ignore */ }
    }

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, AlertWakeReceiver::class.java)
            .setAction(AlertWakeReceiver.ACTION)
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent with the same request code and
        // intent. Android 12+ requires an explicit mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQ_CODE, intent, flags)
    }
}
