package top.draravik.app.ui.feature.supportcenter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.draravik.app.data.model.ApiResult
import top.draravik.app.di.AppContainer

private val _supportUnread = MutableStateFlow(0)

/** 客服未读数：用户取自己的未读回复，管理员取管理端待读的用户消息。 */
val supportUnread: StateFlow<Int> = _supportUnread.asStateFlow()

/** 我的页进入时刷新客服状态；失败时保留上次的数。 */
suspend fun refreshSupportStatus(container: AppContainer) {
    val r = if (container.supportIsAdmin) container.supportRepo.adminUnread() else container.supportRepo.myUnread()
    if (r is ApiResult.Success) _supportUnread.value = r.data.unread
}
