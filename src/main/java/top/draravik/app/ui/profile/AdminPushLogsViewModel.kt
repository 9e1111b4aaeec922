/*
 * Holds one page of admin push logs as Compose state and fetches pages from ProfileRepo in
 * viewModelScope. load sets loading, calls adminPushLogs with the page and the stored keyword, and
 * on success replaces logs, total and page together. On error it sets only error, so the previous
 * page stays shown. prev and next both go through load, so they are also dropped while a request
 * is running.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AdminPushLog
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.ProfileRepo

/**
 * admin 分页加载 push 日志。
 */
class AdminPushLogsViewModel(private val repo: ProfileRepo) : ViewModel() {
    var logs by mutableStateOf<List<AdminPushLog>>(emptyList()); private set
    var total by mutableStateOf(0); private set
    var page by mutableStateOf(1); private set
    val pageSize = 10
    private var keyword: String? = null
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    fun consumeError() { error = null }

    /** 传 keyword 时覆盖之前的关键词；翻页时不传 keyword（沿用之前的）。 */
    fun load(targetPage: Int? = null, keyword: String? = null) {
        // Calls made while a request is in flight are dropped; a new keyword is still stored for
        // the next request.
        if (keyword != null) this.keyword = keyword
        if (loading) return
        // With no targetPage the current page is reloaded, e.g. on page 3 a new keyword fetches
        // page 3 with that keyword.
        val p = targetPage ?: page
        loading = true
        viewModelScope.launch {
            when (val r = repo.adminPushLogs(p, this@AdminPushLogsViewModel.keyword)) {
                is ApiResult.Success -> {
                    logs  = r.data.logs
                    total = r.data.pagination.total
                    // page changes only on success, so a failed next() leaves page where it was.
                    page  = p
                    error = null
                }
                is ApiResult.Error -> error = r.message
                else -> { }
            }
            loading = false
        }
    }

    fun prev() { if (page > 1) load(page - 1) }
    fun next(maxPage: Int) { if (page < maxPage) load(page + 1) }
}
