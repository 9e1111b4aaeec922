/*
 * Backs the support chat screen for one issue. On creation it loads the full message list, then
 * every three seconds it fetches only messages newer than the last known id. The admin flag
 * chooses which repository calls are used for both reading and sending. The screen observes
 * everything through StateFlows, including a one-shot toast that it clears with consumeToast.
 * Polling stops when the ViewModel is cleared.
 */
package top.draravik.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.FeedbackMessage
import top.draravik.app.data.repo.SupportRepo

/**
 * 聊天页 VM：每 3s 轮询一次新消息。
 *
 * 对外状态：
 * - messages : 消息列表
 * - peerTitle: 对方名字（user 侧显示「在线客服」；admin 侧显示 user_email）
 * - loading  : 首次拉取中
 * - sending  : 正在发送
 * - toast    : 一次性提示
 */
class SupportChatViewModel(
    private val repo: SupportRepo,
    private val issueId: Long,
    private val isAdmin: Boolean,
) : ViewModel() {

    private val _messages = MutableStateFlow<List<FeedbackMessage>>(emptyList())
    val messages: StateFlow<List<FeedbackMessage>> = _messages.asStateFlow()

    private val _peerTitle = MutableStateFlow(if (isAdmin) "用户" else "在线客服")
    val peerTitle: StateFlow<String> = _peerTitle.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * Holds the polling loop so startPolling can skip launching a second one and onCleared can
     * cancel it.
     */
    private var pollJob: Job? = null

    init {
        refresh(full = true)
        startPolling()
    }

    fun startPolling() {
        // Only one loop runs at a time, so calling this while the loop is active does nothing.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first incremental fetch starts three seconds after
                // init launches the full load.
                delay(3_000)
                refresh(full = false)
            }
        }
    }

    /**
     * 拉取消息；full 为 true 时全量替换，否则按最后一条消息 id 增量追加。
     */
    fun refresh(full: Boolean) {
        viewModelScope.launch {
            if (full) _loading.value = true
            // An after of 0 asks for everything. For example, with a last message id of 42, the
            // server is asked only for messages after 42. An empty list also yields 0.
            val after = if (full) 0L else _messages.value.lastOrNull()?.id ?: 0L
            val resp =
                if (!isAdmin) repo.myMessages(issueId, after)
                else repo.adminMessages(issueId, after)
            when (resp) {
                is ApiResult.Success -> {
                    val data = resp.data
                    // An after of 0 falls through to the replace branch, so a poll on an empty
                    // list replaces the list with whatever the server returns.
                    if (!full && after != 0L) {
                        // 增量合并：只把新 id 追加进去
                        val known = _messages.value.map { it.id }.toHashSet()
                        // Filtering by known ids keeps a message out of the list twice when a poll
                        // and a send both deliver it.
                        val newOnes = data.messages.filter { it.id !in known }
                        if (newOnes.isNotEmpty()) _messages.value = _messages.value + newOnes
                    } else {
                        // 全量：直接替换
                        _messages.value = data.messages
                    }
                    // admin 侧用 user_email 当 peer 标题
                    data.user_email?.takeIf { it.isNotBlank() }?.let { _peerTitle.value = it }
                    // This overrides any email set just above, so the user side keeps the fixed
                    // support title.
                    if (!isAdmin) _peerTitle.value = "在线客服"
                    _loading.value = false
                }
                is ApiResult.Error -> {
                    // Poll failures stay silent, and only a failed full load shows a toast.
                    if (full) _toast.value = resp.message
                    _loading.value = false
                }
                ApiResult.Loading -> Unit
            }
        }
    }

    fun send(text: String) {
        val trimmed = text.trim()
        // Blank text is ignored, and so is any send made while another is still in progress.
        if (trimmed.isEmpty() || _sending.value) return
        viewModelScope.launch {
            _sending.value = true
            val resp =
                if (!isAdmin) repo.mySend(issueId, trimmed)
                else repo.adminSend(issueId, trimmed)
            when (resp) {
                is ApiResult.Success -> {
                    // 响应本就含新消息体，直接插入（不重复拉取）
                    val newMsg = resp.data.message
                    // If a poll has already added this id, the message is not appended again.
                    if (newMsg != null && _messages.value.none { it.id == newMsg.id }) {
                        _messages.value = _messages.value + newMsg
                    } else if (newMsg == null) {
                        // 拿不到 message 字段的话，兜底增量拉一次
                        refresh(full = false)
                    }
                }
                is ApiResult.Error -> _toast.value = resp.message
                ApiResult.Loading -> Unit
            }
            // This is reset after both success and error, so the next send is allowed.
            _sending.value = false
        }
    }

    /**
     * The screen calls this after showing a toast, so the same message is not shown again.
     */
    fun consumeToast() { _toast.value = null }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
