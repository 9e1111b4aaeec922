/*
 * Holds Compose state for an admin compensation screen: loadLogs fills logs or error from the
 * repository, while send and summary submit a request, guard it with busy, and hand the result
 * back through a callback. Errors from either path stay in error until the UI calls consumeError.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AdminCompensationLog
import top.draravik.app.data.model.AdminCompensationReq
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.ProfileRepo

/**
 * 管理员「资损补偿」VM：加载补偿记录并提交补偿请求，
 * 把结构化响应回传给 UI 做提示。
 */
class AdminCompensationViewModel(private val repo: ProfileRepo) : ViewModel() {
    var logs by mutableStateOf<List<AdminCompensationLog>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    fun consumeError() { error = null }

    fun postError(msg: String) { error = msg }

    fun loadLogs() {
        viewModelScope.launch {
            when (val r = repo.adminCompensationLogs()) {
                is ApiResult.Success -> logs = r.data.logs
                is ApiResult.Error -> error = r.message
                ApiResult.Loading -> Unit
            }
        }
    }

    fun send(
        body: AdminCompensationReq,
        onDone: (ApiResult<AdminCompensationResp>) -> Unit,
    ) {
        // A second submit while one is in flight is dropped, and that call's onDone never runs.
        if (busy) return
        busy = true
        viewModelScope.launch {
            val r = repo.adminCompensation(body)
            if (r is ApiResult.Error) error = r.message
            // busy is cleared before onDone, so the callback can start another send.
            busy = false
            onDone(r)
        }
    }

    fun summary(body: AdminCompensationReq, onResult: (AdminCompensationResp?) -> Unit) {
        // Success yields its data, while Error or Loading yields null; for an Error, send has
        // already set error before this runs.
        send(body) { r -> onResult((r as? ApiResult.Success)?.data) }
    }
}
