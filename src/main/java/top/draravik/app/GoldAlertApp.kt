/*
 * Builds the single AppContainer when the process starts and exposes it through the appContainer
 * extension. The watchdog is scheduled right away on the main thread. Container init, the
 * price-alert watcher and alert scheduling then run in that order on one IO coroutine, so the
 * watcher starts only after init returns.
 */
package top.draravik.app

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.notify.AlertScheduler
import top.draravik.app.notify.MonitorWatchdogWorker

class GoldAlertApp : Application(), Configuration.Provider {
    // WorkManager initialises itself on first use from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // 调度看门狗任务
        MonitorWatchdogWorker.schedule(this)
        // 启动后：初始化数据层 → 拉起全局价格阈值监听 → 调度定时提醒
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            container.init()
            container.startPriceAlertWatcher()
            AlertScheduler.schedule(this@GoldAlertApp)
        }
    }
}

/**
 * Casts directly, so it holds only while GoldAlertApp is the Application in use.
 */
val Application.appContainer: AppContainer
    get() = (this as GoldAlertApp).container
