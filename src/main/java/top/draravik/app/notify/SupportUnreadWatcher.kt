package top.draravik.app.notify

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.draravik.app.data.local.TokenStore
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.SupportRepo

/**
 * 客服未读轮询：登录期间定时取未读数（管理员取管理端未读），数量增加时发通知。
 */
class SupportUnreadWatcher(
    private val context: Context,
    private val tokenStore: TokenStore,
    private val supportRepo: SupportRepo,
    private val scope: CoroutineScope,
    private val isAdminProvider: () -> Boolean,
) {
    private var job: Job? = null

    // Last seen counts per side; a count above it means new messages.
    private var lastMine = 0
    private var lastAdmin = 0

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            tokenStore.tokenFlow.distinctUntilChanged().collectLatest { token ->
                lastMine = 0
                lastAdmin = 0
                if (token.isNullOrBlank()) return@collectLatest
                // The flow can run ahead of the cache the requests read their token from.
                if (tokenStore.currentToken != token) tokenStore.init()
                while (isActive) {
                    pollOnce()
                    delay(POLL_MS)
                }
            }
        }
    }

    private suspend fun pollOnce() {
        val admin = isAdminProvider()
        val r = if (admin) supportRepo.adminUnread() else supportRepo.myUnread()
        if (r !is ApiResult.Success) {
            if (r is ApiResult.Error) Log.w(TAG, "未读获取失败: ${r.message}")
            return
        }
        val count = r.data.unread
        val last = if (admin) lastAdmin else lastMine
        if (admin) lastAdmin = count else lastMine = count
        if (count <= last) return
        val title = if (admin) "客服后台" else "客服回复"
        val text = if (admin) "有 $count 条用户消息待回复" else "您有 $count 条未读客服消息"
        AlertNotificationHelper.showSupportMessage(
            context, if (admin) ADMIN_NOTIFICATION_ID else USER_NOTIFICATION_ID, title, text
        )
    }

    companion object {
        private const val TAG = "SupportUnread"
        private const val POLL_MS = 30_000L
        private const val USER_NOTIFICATION_ID = 0x5C01
        private const val ADMIN_NOTIFICATION_ID = 0x5C02
    }
}
