package top.draravik.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import top.draravik.app.GoldAlertApp

/**
 * 前台服务：持有常驻监控通知，保住进程让后台盯价继续。
 * 跟随 App 通知开关与常驻通知开关；价格由 AlertNotificationHelper.pushMonitorUpdate 刷新。
 */
class PriceAlertService : Service() {

    override fun onCreate() {
        super.onCreate()
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first on every start: a service started with
        // startForegroundService must call it even if it stops right after.
        val notification = AlertNotificationHelper.buildMonitorNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                AlertNotificationHelper.MONITOR_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(AlertNotificationHelper.MONITOR_NOTIFICATION_ID, notification)
        }
        if (!wanted(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PriceAlertService"

        @Volatile
        var isRunning: Boolean = false
            private set

        /** App 通知与常驻通知都开着才需要常驻服务 */
        private fun wanted(ctx: Context): Boolean {
            val store = (ctx.applicationContext as? GoldAlertApp)?.container?.tokenStore ?: return true
            return store.currentAppNotifyEnabled && store.currentMonitorOngoing
        }

        fun start(ctx: Context) {
            val app = ctx.applicationContext
            if (!wanted(app)) {
                stop(app)
                return
            }
            try {
                ContextCompat.startForegroundService(app, Intent(app, PriceAlertService::class.java))
            } catch (e: Exception) {
                // Android 12+ refuses foreground starts from the background.
                Log.w(TAG, "常驻服务启动失败: ${e.message}")
            }
        }

        fun stop(ctx: Context) {
            val app = ctx.applicationContext
            app.stopService(Intent(app, PriceAlertService::class.java))
        }
    }
}
