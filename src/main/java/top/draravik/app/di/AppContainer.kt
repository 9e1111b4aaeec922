/*
 * Builds the process-wide object graph once: token storage, the network client and its API, a
 * separate SSE client, the repositories over that API, and two background watchers. Properties are
 * created eagerly in declaration order. The init block, declared after all of them, then starts
 * two coroutines on the app scope: one turns each 401 event into an expired session and a cleared
 * token, the other runs a one-off connectivity probe. init() loads the saved token and
 * startPriceAlertWatcher() starts the watchers; the constructor calls neither.
 */
package top.draravik.app.di

import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.local.AlertOrderStore
import top.draravik.app.data.local.TokenStore
import top.draravik.app.data.repo.AlertInboxRepo
import top.draravik.app.data.repo.AlertRepo
import top.draravik.app.data.repo.AppUpdateRepo
import top.draravik.app.data.repo.AuthRepo
import top.draravik.app.data.repo.HoldingRepo
import top.draravik.app.data.repo.PriceRepo
import top.draravik.app.data.repo.ProfileRepo
import top.draravik.app.data.repo.RechargeRepo
import top.draravik.app.data.repo.SubscriptionRepo
import top.draravik.app.data.repo.SupportRepo
import top.draravik.app.net.AuthInterceptor
import top.draravik.app.net.NetModule
import top.draravik.app.net.SseClient
import top.draravik.app.notify.AppPriceAlertWatcher
import top.draravik.app.notify.SupportUnreadWatcher

/**
 * 手搓 DI：进程级依赖容器。
 * token 读取在协程里 init 完成。
 */
class AppContainer(context: Context) {

    /**
     * Keeps the application context, so the container does not hold on to whichever context
     * created it.
     */
    private val appContext = context.applicationContext
    // 应用级别全局协程作用域（跟随进程，供全局生命周期协程使用）
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val tokenStore = TokenStore(appContext)

    /** 401 时置 true */
    val sessionExpired = MutableStateFlow(false)

    // --- 网络 ---
    private val net = NetModule.buildClient(tokenStore)
    val api: GoldApi = net.api
    val authInterceptor: AuthInterceptor = net.authInterceptor
    val baseUrl: String = net.baseUrl
    // SSE 用独立的长读超时 client（baseUrl 每次从回调取）
    // SSE 独立作用域（IO）
    private val sseScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Derived from the shared OkHttp client with only the read timeout raised to 65 s; the token
     * lambda reads the store on each call, so a later login or logout is picked up without
     * rebuilding the client.
     */
    val sseClient = SseClient(
        net.okHttp.newBuilder().readTimeout(65L, TimeUnit.SECONDS).build(),
        baseUrlProvider = { net.baseUrl },
        tokenProvider = { tokenStore.currentToken },
        json = NetModule.json,
        scope = sseScope,
    )

    // --- Repos ---
    val authRepo = AuthRepo(api, tokenStore)
    /**
     * The same SSE client instance is also handed to the price alert watcher below.
     */
    val priceRepo = PriceRepo(api, sseClient)
    val subscriptionRepo = SubscriptionRepo(api)
    // 盯价：提醒设置与已触发消息各持一份 repo
    val alertRepo = AlertRepo(api)
    val alertInboxRepo = AlertInboxRepo(api)
    // 盯价排序的本地存储
    val alertOrderStore = AlertOrderStore(appContext)
    val holdingRepo = HoldingRepo(api)
    val rechargeRepo = RechargeRepo(api)
    val profileRepo = ProfileRepo(api)
    val supportRepo = SupportRepo(api)
    val appUpdateRepo = AppUpdateRepo(api, net.baseUrl, appContext)

    // --- 后台盯价 watcher（进程级）---
    val priceAlertWatcher = AppPriceAlertWatcher(
        appContext = appContext,
        tokenStore = tokenStore,
        alertRepo = alertRepo,
        priceRepo = priceRepo,
        sseClient = sseClient,
        scope = appScope,
    )

    // 客服未读 watcher（进程级）；是否管理员由 supportIsAdmin 提供
    @Volatile var supportIsAdmin: Boolean = false
    /**
     * isAdminProvider reads the volatile field when invoked, so setting supportIsAdmin after
     * construction still changes the watcher's behaviour.
     */
    val supportUnreadWatcher = SupportUnreadWatcher(
        context = appContext,
        tokenStore = tokenStore,
        supportRepo = supportRepo,
        scope = appScope,
        isAdminProvider = { supportIsAdmin },
    )

    // 监听 401 事件：置 sessionExpired 并清 token
    init {
        // With a SupervisorJob, a failure in the probe coroutine does not cancel this collector.
        appScope.launch {
            authInterceptor.unauthorized.collect {
                sessionExpired.value = true
                tokenStore.clearToken()
            }
        }
        // 启动后跑一次轻量连通性探针：拉邀请配置，结果写 logcat
        appScope.launch {
            // Catches every Throwable, so a failed probe only writes a log entry.
            try {
                val cfg = api.inviteConfig()
                Log.i("GoldAlert", "网络自检 OK: invite reward_days=${cfg.reward_days}")
            } catch (e: Throwable) {
                Log.e("GoldAlert", "网络自检失败: ${e.message}", e)
            }
        }
    }

    /** 读取已保存的 token */
    suspend fun init() {
        tokenStore.init()
    }

    /** 启动后台盯价 watcher 与客服未读 watcher */
    fun startPriceAlertWatcher() {
        // Both watchers run on appScope.
        priceAlertWatcher.start()
        supportUnreadWatcher.start()
    }
}
