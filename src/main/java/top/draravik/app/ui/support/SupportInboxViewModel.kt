/*
 * Holds the support inbox screen's state as read-only StateFlows backed by private mutable ones,
 * all written from coroutines in viewModelScope. load() asks the repo for the user's sessions and
 * updates the sessions, loading and error flows. startSession() trims the text, refuses blank
 * input or a create already in flight, asks the repo to create a session, then refreshes the list
 * and hands the new id to the caller. Create failures appear through toast, which the UI clears
 * with consumeToast().
 */
package top.draravik.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AdminFeedbackIssue
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.SupportRepo

/**
 * 用户反馈会话列表。
 *  - load(): 拉取当前用户的反馈会话。
 *  - startSession: 新建一个反馈会话，成功后回调新会话 id。
 */
class SupportInboxViewModel(private val repo: SupportRepo) : ViewModel() {

    private val _sessions = MutableStateFlow<List<AdminFeedbackIssue>>(emptyList())
    val sessions: StateFlow<List<AdminFeedbackIssue>> = _sessions.asStateFlow()

    /**
     * Starts as true, so the screen shows progress until the first load() result arrives.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            // Clears the old message so a retry does not keep showing the previous error.
            _error.value = null
            when (val r = repo.mySessions()) {
                is ApiResult.Success -> {
                    // The list is replaced only on success, so after an error the previous
                    // sessions stay visible.
                    _sessions.value = r.data.issues
                    _loading.value = false
                }
                is ApiResult.Error -> {
                    _error.value = r.message
                    _loading.value = false
                }
                // A Loading result changes nothing, so loading stays true.
                ApiResult.Loading -> Unit
            }
        }
    }

    /**
     * 创建一个新的反馈会话，并通过 callback 返回 sessionId 让调用方跳转。
     */
    fun startSession(content: String, onCreated: (Long) -> Unit) {
        val body = content.trim()
        // The trimmed text is checked, so input like "  " is dropped, and a call made while
        // creating is true does nothing.
        if (body.isEmpty() || _creating.value) return
        viewModelScope.launch {
            _creating.value = true
            when (val r = repo.createSession(body)) {
                is ApiResult.Success -> {
                    val id = r.data.issue_id
                    // A Success with a null or non-positive id still counts as a failure and shows
                    // the server message or a fallback.
                    if (id != null && id > 0L) {
                        // 先刷新列表，再回调新会话 id
                        load()
                        onCreated(id)
                    } else {
                        _toast.value = r.data.message ?: "创建失败"
                    }
                }
                is ApiResult.Error -> _toast.value = r.message
                ApiResult.Loading -> Unit
            }
            // Reset after every branch so the next startSession call is accepted.
            _creating.value = false
        }
    }

    /**
     * Clearing stops a StateFlow collector from showing the same message again.
     */
    fun consumeToast() { _toast.value = null }
}
