/*
 * Backs the admin screen with one StateFlow per piece of UI state: stats, a paged and searchable
 * user list, a paged feedback list with a status filter and a detail view, and the key stock with
 * grab and generate actions. Each public method launches a coroutine in viewModelScope, calls one
 * ProfileRepo method and maps its ApiResult onto those flows: Success fills data, Error fills an
 * error flow or the toast, and Loading changes nothing. Mutating actions set a busy flag, post a
 * toast, then reload the affected list using its current page, keyword or filter. The UI shows
 * toast and calls consumeToast to clear it.
 */
package top.draravik.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.draravik.app.data.model.AdminFeedbackIssue
import top.draravik.app.data.model.AdminFeedbackIssueDetail
import top.draravik.app.data.model.AdminStatsResp
import top.draravik.app.data.model.AdminUser
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.XianyuGrabResp
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.data.repo.ProfileRepo

/**
 * 管理后台 ViewModel：统计、用户、反馈与码场。
 */
class AdminSettingsViewModel(
    private val repo: ProfileRepo,
) : ViewModel() {

    // 码场（闲鱼卡密取货）
    private val _keyTiers = MutableStateFlow<List<XianyuTier>>(emptyList())
    val keyTiers: StateFlow<List<XianyuTier>> = _keyTiers.asStateFlow()
    private val _keyStock = MutableStateFlow<List<XianyuStockRow>>(emptyList())
    val keyStock: StateFlow<List<XianyuStockRow>> = _keyStock.asStateFlow()
    private val _keyHistory = MutableStateFlow<List<XianyuGrabResp>>(emptyList())
    val keyHistory: StateFlow<List<XianyuGrabResp>> = _keyHistory.asStateFlow()
    private val _keyLoading = MutableStateFlow(false)
    val keyLoading: StateFlow<Boolean> = _keyLoading.asStateFlow()
    private val _keyError = MutableStateFlow<String?>(null)
    val keyError: StateFlow<String?> = _keyError.asStateFlow()
    /**
     * Holds the tier id of the grab in progress, or null when idle; grabKey refuses to start while
     * it is non-null, and the UI can use it to mark which tier is busy.
     */
    private val _grabbingTierId = MutableStateFlow<String?>(null)
    val grabbingTierId: StateFlow<String?> = _grabbingTierId.asStateFlow()
    /**
     * Busy flag for genKeys, which returns early while it is true.
     */
    private val _genLoading = MutableStateFlow(false)
    val genLoading: StateFlow<Boolean> = _genLoading.asStateFlow()

    private val _stats = MutableStateFlow<AdminStatsResp?>(null)
    val stats: StateFlow<AdminStatsResp?> = _stats.asStateFlow()
    private val _statsLoading = MutableStateFlow(false)
    val statsLoading: StateFlow<Boolean> = _statsLoading.asStateFlow()
    private val _statsError = MutableStateFlow<String?>(null)
    val statsError: StateFlow<String?> = _statsError.asStateFlow()

    private val _users = MutableStateFlow<List<AdminUser>>(emptyList())
    val users: StateFlow<List<AdminUser>> = _users.asStateFlow()
    /**
     * Pages are 1-based. loadUsers clamps the requested page and then replaces it with the page
     * the server reports.
     */
    private val _usersPage = MutableStateFlow(1)
    val usersPage: StateFlow<Int> = _usersPage.asStateFlow()
    private val _usersTotal = MutableStateFlow(0)
    val usersTotal: StateFlow<Int> = _usersTotal.asStateFlow()
    /**
     * Remembers the last search, so that the default arguments of loadUsers and the page buttons
     * keep the same filter.
     */
    private val _usersKeyword = MutableStateFlow("")
    val usersKeyword: StateFlow<String> = _usersKeyword.asStateFlow()
    private val _usersLoading = MutableStateFlow(false)
    val usersLoading: StateFlow<Boolean> = _usersLoading.asStateFlow()
    private val _usersError = MutableStateFlow<String?>(null)
    val usersError: StateFlow<String?> = _usersError.asStateFlow()

    private val _feedback = MutableStateFlow<List<AdminFeedbackIssue>>(emptyList())
    val feedback: StateFlow<List<AdminFeedbackIssue>> = _feedback.asStateFlow()
    private val _feedbackPage = MutableStateFlow(1)
    val feedbackPage: StateFlow<Int> = _feedbackPage.asStateFlow()
    private val _feedbackTotal = MutableStateFlow(0)
    val feedbackTotal: StateFlow<Int> = _feedbackTotal.asStateFlow()
    private val _feedbackLoading = MutableStateFlow(false)
    val feedbackLoading: StateFlow<Boolean> = _feedbackLoading.asStateFlow()
    private val _feedbackError = MutableStateFlow<String?>(null)
    val feedbackError: StateFlow<String?> = _feedbackError.asStateFlow()
    /**
     * Maps status keys to display labels. It is only replaced when a response carries a non-empty
     * map, so an empty map from the server keeps the previous options.
     */
    private val _feedbackStatusOptions = MutableStateFlow<Map<String, String>>(emptyMap())
    val feedbackStatusOptions: StateFlow<Map<String, String>> = _feedbackStatusOptions.asStateFlow()
    private val _feedbackDetail = MutableStateFlow<AdminFeedbackIssueDetail?>(null)
    val feedbackDetail: StateFlow<AdminFeedbackIssueDetail?> = _feedbackDetail.asStateFlow()
    /** 列表的状态筛选，"" 为全部。 */
    private val _feedbackStatus = MutableStateFlow("")
    val feedbackStatus: StateFlow<String> = _feedbackStatus.asStateFlow()

    /**
     * Shared busy flag for extendUser, sendTrial, deleteUser and updateFeedbackStatus. Each sets
     * it to true before its request and back to false once its result is handled.
     */
    private val _actionLoading = MutableStateFlow(false)
    val actionLoading: StateFlow<Boolean> = _actionLoading.asStateFlow()
    /**
     * Holds a single pending message; a newer one overwrites it until consumeToast sets it back to
     * null.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * Rows per request for both the user and feedback lists, and the divisor in their page-count
     * math.
     */
    val pageSize = 20

    /**
     * Only stats are fetched here; users, feedback and keys each load through their own calls.
     */
    fun load() {
        // 这里只拉 stats。
        loadStats()
    }

    fun loadStats() {
        viewModelScope.launch {
            // The error is cleared before the request. On failure the previous stats value stays
            // in place next to the new error.
            _statsLoading.value = true
            _statsError.value = null
            when (val r = repo.adminStats()) {
                is ApiResult.Success -> {
                    _stats.value = r.data
                    _statsLoading.value = false
                }
                is ApiResult.Error -> {
                    _statsError.value = r.message
                    _statsLoading.value = false
                }
                is ApiResult.Loading -> Unit
            }
        }
    }

    /**
     * The defaults reuse the stored page and keyword, so a bare loadUsers() refreshes exactly what
     * is on screen.
     */
    fun loadUsers(page: Int = _usersPage.value, keyword: String = _usersKeyword.value) {
        viewModelScope.launch {
            _usersLoading.value = true
            _usersError.value = null
            // Stored before the request so the UI shows the target page; 0 or -3 becomes 1.
            _usersPage.value = page.coerceAtLeast(1)
            // The keyword is kept even if the request then fails.
            _usersKeyword.value = keyword
            when (val r = repo.adminUsers(_usersPage.value, pageSize, keyword)) {
                is ApiResult.Success -> {
                    _users.value = r.data.users
                    _usersTotal.value = r.data.pagination.total
                    // The server's page wins over the requested one.
                    _usersPage.value = r.data.pagination.page
                    _usersLoading.value = false
                }
                is ApiResult.Error -> {
                    _usersError.value = r.message
                    _usersLoading.value = false
                }
                is ApiResult.Loading -> Unit
            }
        }
    }

    /**
     * A new search trims the input and restarts at page 1.
     */
    fun searchUsers(keyword: String) = loadUsers(page = 1, keyword = keyword.trim())
    fun nextUsersPage() {
        // Ceiling division: a total of 41 with a page size of 20 gives (41+19)/20 = 3 pages. A
        // total of 0 gives 0, which is raised to 1, so next does nothing.
        val pages = ((_usersTotal.value + pageSize - 1) / pageSize).coerceAtLeast(1)
        // Passing only the page keeps the current keyword through the default argument.
        if (_usersPage.value < pages) loadUsers(_usersPage.value + 1)
    }
    fun prevUsersPage() {
        if (_usersPage.value > 1) loadUsers(_usersPage.value - 1)
    }

    /**
     * On success the toast uses the server message or a fallback that includes the days. The
     * current user page then reloads so the change shows, and onDone runs; neither happens on
     * error.
     */
    fun extendUser(id: String, days: Int, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _actionLoading.value = true
            when (val r = repo.adminExtendUser(id, days)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "已延长 $days 天"
                    loadUsers()
                    onDone()
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            _actionLoading.value = false
        }
    }

    /**
     * Trial length defaults to 15 days. Unlike extend and delete, success does not reload the user
     * list.
     */
    fun sendTrial(id: String, days: Int = 15, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _actionLoading.value = true
            when (val r = repo.adminSendTrial(id, days)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "体验邮件已发送"
                    onDone()
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            _actionLoading.value = false
        }
    }

    /**
     * On success the current page reloads with the same keyword, and onDone runs only then.
     */
    fun deleteUser(id: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _actionLoading.value = true
            when (val r = repo.adminDeleteUser(id)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "用户已删除"
                    loadUsers()
                    onDone()
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            _actionLoading.value = false
        }
    }

    /**
     * The status filter is read from _feedbackStatus when the request is made, not passed in.
     */
    fun loadFeedback(page: Int = _feedbackPage.value) {
        viewModelScope.launch {
            _feedbackLoading.value = true
            _feedbackError.value = null
            _feedbackPage.value = page.coerceAtLeast(1)
            when (val r = repo.adminFeedbackIssues(_feedbackPage.value, pageSize, _feedbackStatus.value)) {
                is ApiResult.Success -> {
                    _feedback.value = r.data.issues
                    _feedbackTotal.value = r.data.pagination.total
                    _feedbackPage.value = r.data.pagination.page
                    // Same rule as above: an empty options map from the server keeps the previous
                    // one.
                    if (r.data.status_options.isNotEmpty()) _feedbackStatusOptions.value = r.data.status_options
                    _feedbackLoading.value = false
                }
                is ApiResult.Error -> {
                    _feedbackError.value = r.message
                    _feedbackLoading.value = false
                }
                is ApiResult.Loading -> Unit
            }
        }
    }

    /**
     * The filter is set before loadFeedback runs because that call reads it, and the list jumps to
     * page 1 for the new filter.
     */
    fun filterFeedback(status: String) { _feedbackStatus.value = status; loadFeedback(1) }

    fun nextFeedbackPage() {
        // Same ceiling-division page count as the user list.
        val pages = ((_feedbackTotal.value + pageSize - 1) / pageSize).coerceAtLeast(1)
        if (_feedbackPage.value < pages) loadFeedback(_feedbackPage.value + 1)
    }
    /**
     * Stepping back never goes below page 1.
     */
    fun prevFeedbackPage() {
        if (_feedbackPage.value > 1) loadFeedback(_feedbackPage.value - 1)
    }

    /**
     * No loading flag is used here. A failure goes to the toast rather than feedbackError and
     * leaves any shown detail unchanged.
     */
    fun openFeedbackDetail(id: Long) {
        viewModelScope.launch {
            when (val r = repo.adminFeedbackIssue(id)) {
                is ApiResult.Success -> {
                    _feedbackDetail.value = r.data.issue
                    if (r.data.status_options.isNotEmpty()) _feedbackStatusOptions.value = r.data.status_options
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
        }
    }
    /**
     * Setting the detail to null lets the UI close the detail view.
     */
    fun clearFeedbackDetail() { _feedbackDetail.value = null }

    fun updateFeedbackStatus(id: Long, status: String, note: String? = null) {
        viewModelScope.launch {
            _actionLoading.value = true
            when (val r = repo.adminFeedbackUpdateStatus(id, status, note)) {
                is ApiResult.Success -> {
                    _toast.value = r.data.message ?: "状态已更新"
                    // This and the next call each launch their own coroutine, so actionLoading is
                    // reset below before the list and detail refreshes finish.
                    loadFeedback()
                    openFeedbackDetail(id) // 刷新详情里的状态显示
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            _actionLoading.value = false
        }
    }

    /**
     * Called by the UI after it shows the toast, so the same message is not shown again.
     */
    fun consumeToast() { _toast.value = null }

    // ───── 码场 ─────

    /** 拉目录+库存。 */
    fun loadKeyStock() {
        // Loads tiers and stock together from one response. On error both lists keep their
        // previous contents.
        viewModelScope.launch {
            _keyLoading.value = true
            _keyError.value = null
            when (val r = repo.adminKeyStock()) {
                is ApiResult.Success -> {
                    _keyTiers.value = r.data.tiers
                    _keyStock.value = r.data.stock
                    _keyLoading.value = false
                }
                is ApiResult.Error -> {
                    _keyError.value = r.message
                    _keyLoading.value = false
                }
                is ApiResult.Loading -> Unit
            }
        }
    }

    /** 取一张卡密；同一时间只取一张。 */
    fun grabKey(tierId: String) {
        // Returns at once while a grab is running, so the UI can call this freely.
        if (_grabbingTierId.value != null) return
        viewModelScope.launch {
            _grabbingTierId.value = tierId
            when (val r = repo.adminKeyGrab(tierId)) {
                is ApiResult.Success -> {
                    if (r.data.success) {
                        // 成功才记入历史
                        _keyHistory.value = listOf(r.data) + _keyHistory.value
                        _toast.value = "已取 1 张「${r.data.tier_name}」"
                        // Refreshes stock so the count drops after the grab.
                        loadKeyStock()
                    } else {
                        // A response that arrives but has success false is a failed grab: it shows
                        // the server's error or a fallback and is not recorded in history.
                        _toast.value = r.data.error ?: "取卡失败"
                    }
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            // Cleared after every outcome so the next grab can start.
            _grabbingTierId.value = null
        }
    }

    /** 补货：生成 count 张卡密入库。 */
    fun genKeys(tierId: String, count: Int) {
        // Ignores calls while a generate request is running.
        if (_genLoading.value) return
        viewModelScope.launch {
            _genLoading.value = true
            when (val r = repo.adminKeyGen(tierId, count)) {
                is ApiResult.Success -> {
                    if (r.data.success) {
                        // The toast uses the count and label from the response, not the requested
                        // count, then reloads stock.
                        _toast.value = "已生成 ${r.data.count} 张「${r.data.label}」"
                        loadKeyStock()
                    } else {
                        _toast.value = r.data.error ?: "补货失败"
                    }
                }
                is ApiResult.Error -> _toast.value = r.message
                is ApiResult.Loading -> Unit
            }
            // Reset after success, server-side failure or error alike.
            _genLoading.value = false
        }
    }
}
