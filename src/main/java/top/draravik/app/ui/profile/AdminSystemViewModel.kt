/*
 * Fetches server system metrics on demand through ProfileRepo and exposes them as Compose state,
 * together with a loading flag and an error message. query is ignored while a request is running.
 * On success it replaces metrics and clears error. On error it keeps the last metrics and sets
 * only the message, which consumeError clears.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AdminSystemMetrics
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.ProfileRepo

/**
 * admin 主动查询服务器系统关键指标。
 */
class AdminSystemViewModel(private val repo: ProfileRepo) : ViewModel() {
    var metrics by mutableStateOf<AdminSystemMetrics?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    fun consumeError() { error = null }

    fun query(@Suppress("UNUSED_PARAMETER") notify: Boolean = true) {
        if (loading) return
        loading = true
        viewModelScope.launch {
            when (val r = repo.adminSystemMetrics()) {
                is ApiResult.Success -> { metrics = r.data; error = null }
                is ApiResult.Error   -> error = r.message
                else -> { }
            }
            loading = false
        }
    }
}
