/*
 * Holds the alert rule list and its screen state as StateFlows for the alerts UI. load() fetches
 * the rules from AlertRepo and sorts them by the id order kept in AlertOrderStore. toggle, delete
 * and save call the repo and then patch the in-memory list instead of fetching it again.
 * Membership status and the recent high/low price watch settings come from SubscriptionRepo. Every
 * outcome message goes through the toast flow, which the UI clears with consumeToast.
 */
package top.draravik.app.ui.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.draravik.app.data.local.AlertOrderStore
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.AlertRuleReq
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.WindowWatchReq
import top.draravik.app.data.model.WindowWatchSettings
import top.draravik.app.data.repo.AlertRepo
import top.draravik.app.data.repo.SubscriptionRepo
import top.draravik.app.util.BankCatalog

class AlertsViewModel(
    private val repo: AlertRepo,
    private val subRepo: SubscriptionRepo,
    private val orderStore: AlertOrderStore
) : ViewModel() {

    /**
     * Shown in saved order. Every change assigns a new list, so collectors always get a fresh
     * value.
     */
    private val _rules = MutableStateFlow<List<AlertRule>>(emptyList())
    val rules: StateFlow<List<AlertRule>> = _rules.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _memberActive = MutableStateFlow(false)
    val memberActive: StateFlow<Boolean> = _memberActive.asStateFlow()

    /**
     * A one-shot message that stays set until consumeToast(). StateFlow skips a value equal to the
     * current one, so the same unconsumed message set twice is emitted only once.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    /** 近期高低价提醒设置（后端） */
    private val _windowWatch = MutableStateFlow<WindowWatchSettings?>(null)
    val windowWatch: StateFlow<WindowWatchSettings?> = _windowWatch.asStateFlow()

    private val _windowWatchLoading = MutableStateFlow(false)
    val windowWatchLoading: StateFlow<Boolean> = _windowWatchLoading.asStateFlow()

    private val _windowWatchSaving = MutableStateFlow(false)
    val windowWatchSaving: StateFlow<Boolean> = _windowWatchSaving.asStateFlow()

    /**
     * Set after the first load result, whether it succeeded or failed.
     */
    private var hasLoadedOnce = false

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // 只有首次加载（或没有任何列表数据）才显示全屏 loading；
            // 之后的刷新直接在原位置静默更新。
            val isSilentRefresh = hasLoadedOnce && _rules.value.isNotEmpty()
            if (!isSilentRefresh) {
                _loading.value = true
                _error.value = null
            }
            // Starts its own coroutine, so the list request below does not wait for membership.
            refreshMembership()

            when (val r = repo.list()) {
                is ApiResult.Success -> {
                    // 用后端返回的最新列表整体覆盖本地，再按本地保存的顺序重排一次。
                    _rules.value = applySavedOrder(r.data.rules)
                    _error.value = null
                    hasLoadedOnce = true
                    _loading.value = false
                }
                is ApiResult.Error -> {
                    // When rules are already shown, the failure becomes a toast so the list stays
                    // visible. Only an empty screen switches to the error state.
                    if (_rules.value.isNotEmpty()) {
                        _toast.value = r.message
                    } else {
                        _error.value = r.message
                    }
                    hasLoadedOnce = true
                    _loading.value = false
                }
                // Nothing changes here, including the loading flag.
                ApiResult.Loading -> Unit
            }
        }
    }

    fun refreshMembership() {
        viewModelScope.launch {
            refreshMembershipInternal()
        }
    }

    /** 先用缓存的会员状态，刷新后再更新一次。 */
    private suspend fun refreshMembershipInternal() {
        // Emits twice: first the cached status, then the status after refresh().
        _memberActive.value = subRepo.isActive()
        subRepo.refresh()
        _memberActive.value = subRepo.isActive()
    }

    fun toggle(id: Long) {
        viewModelScope.launch {
            when (val r = repo.toggle(id)) {
                is ApiResult.Success -> {
                    // Only is_active is taken from the response. Every other field of the rule is
                    // kept.
                    _rules.value = _rules.value.map { if (it.id == id) it.copy(is_active = r.data.is_active) else it }
                    _toast.value = if (r.data.is_active) "已启用" else "已暂停"
                }
                is ApiResult.Error -> _toast.value = r.message
                ApiResult.Loading -> Unit
            }
        }
    }

    fun delete(id: Long, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // Both the reset of _deleting and onDone run after success or error alike.
            _deleting.value = true
            when (val r = repo.delete(id)) {
                is ApiResult.Success -> {
                    _rules.value = _rules.value.filter { it.id != id }
                    _toast.value = "已删除"
                }
                is ApiResult.Error -> _toast.value = r.message
                ApiResult.Loading -> Unit
            }
            _deleting.value = false
            onDone()
        }
    }

    /**
     * A null editId means create. onDone runs only on success and before _saving is reset. _saving
     * returns to false on every path.
     */
    fun save(req: AlertRuleReq, editId: Long?, onDone: () -> Unit) {
        viewModelScope.launch {
            _saving.value = true
            if (editId != null) {
                when (val r = repo.update(editId, req)) {
                    is ApiResult.Success -> {
                        applyLocalSave(req, editId, editId)
                        _toast.value = "已更新"
                        onDone()
                    }
                    is ApiResult.Error -> _toast.value = r.message
                    ApiResult.Loading -> Unit
                }
            } else {
                when (val r = repo.create(req)) {
                    is ApiResult.Success -> {
                        applyLocalSave(req, null, r.data.id)
                        _toast.value = "已添加"
                        onDone()
                    }
                    is ApiResult.Error -> _toast.value = r.message
                    ApiResult.Loading -> Unit
                }
            }
            _saving.value = false
        }
    }

    /**
     * 把保存结果直接应用到本地列表，避免完全重拉列表。
     *
     * 行为约定：
     *  - 编辑已有规则：直接按 [req] 合并到原 id 上。
     *  - 新建：使用后端下发的新规则 id [newId]；拿不到有效 id 时整体刷新。
     */
    private fun applyLocalSave(req: AlertRuleReq, editId: Long?, newId: Long) {
        // A blank rule_kind is stored as "price", so moveLocal groups the rule with price rules.
        val kind = req.rule_kind.ifBlank { "price" }
        if (editId != null) {
            // The edited copy takes every setting from req. It is re-armed and its effective
            // threshold and last trigger fields are cleared instead of keeping values from before
            // the edit.
            _rules.value = _rules.value.map { r ->
                if (r.id != editId) r
                else r.copy(
                    bank_code = req.bank_code,
                    bank_name = BankCatalog.name(req.bank_code),
                    alert_type = req.alert_type,
                    rule_kind = kind,
                    window_hours = req.window_hours,
                    threshold_price = req.threshold_price,
                    is_armed = true,
                    retrigger_delta_price = req.retrigger_delta_price,
                    rearm_delta_price = req.rearm_delta_price,
                    min_repeat_minutes = req.min_repeat_minutes,
                    effective_threshold_price = null,
                    last_trigger_price = null,
                    last_triggered_at = null
                )
            }
            return
        }
        // newId is the id from the create response. Zero or a negative id falls back to a full
        // reload.
        if (newId <= 0) {
            // 后端没把 id 给回来就退化为整体刷新一次
            load()
            return
        }
        // A new rule starts active, armed and with sent_count 0. Its id is not yet in the saved
        // order, so applySavedOrder gives it rank -1 and it stays at the front.
        val newRule = AlertRule(
            id = newId,
            bank_code = req.bank_code,
            bank_name = BankCatalog.name(req.bank_code),
            alert_type = req.alert_type,
            rule_kind = kind,
            window_hours = req.window_hours,
            threshold_price = req.threshold_price,
            is_armed = true,
            retrigger_delta_price = req.retrigger_delta_price,
            rearm_delta_price = req.rearm_delta_price,
            min_repeat_minutes = req.min_repeat_minutes,
            is_active = true,
            sent_count = 0
        )
        // 新规则先放到列表最前面，再按保存的顺序重排
        _rules.value = applySavedOrder(listOf(newRule) + _rules.value)
    }

    /**
     * 在某个类型内部把 [fromIndex] 拖到 [toIndex]。
     * 只改本地内存，需通过 [persistOrder] 持久化。
     */
    fun moveLocal(kind: String, fromIndex: Int, toIndex: Int) {
        val current = _rules.value
        // These are the positions in the full list that hold rules of this kind. For example, with
        // kinds [price, window, price, price] and kind "price", idxs is [0, 2, 3].
        val idxs = current.mapIndexedNotNull { i, r -> i.takeIf { r.rule_kind == kind } }
        // fromIndex and toIndex count within the kind's sublist, not the full list. Out-of-range
        // or equal indexes do nothing.
        if (fromIndex !in idxs.indices || toIndex !in idxs.indices || fromIndex == toIndex) return
        val kindSub = idxs.map { current[it] }.toMutableList()
        val moved = kindSub.removeAt(fromIndex)
        kindSub.add(toIndex, moved)
        val output = current.toMutableList()
        // Writes the reordered sublist back only into that kind's slots, so other kinds keep their
        // positions. With rules [A, W, C, D], moveLocal("price", 0, 2) turns [A, C, D] into [C, D,
        // A] and the list into [C, W, D, A].
        idxs.forEachIndexed { i, originalIdx -> output[originalIdx] = kindSub[i] }
        _rules.value = output
    }

    /** 把当前内存顺序固化为新的持久化顺序。 */
    fun persistOrder() {
        // Saves the ids of the whole list across all kinds. Without this call, the next load
        // re-sorts by the older order.
        orderStore.save(_rules.value.map { it.id })
    }

    private fun applySavedOrder(rules: List<AlertRule>): List<AlertRule> {
        val saved = orderStore.load()
        if (saved.isEmpty()) return rules
        // Maps each id to its position in the saved order. If an id appears twice, associate keeps
        // the later position. For example, saved [7, 3] and rules [3, 5, 7] give ranks 3→1, 5→-1
        // and 7→0, so the result is [5, 7, 3].
        val rank = saved.withIndex().associate { (i, id) -> id to i }
        // 用 sortedBy 稳定排序：未知 id 排在最前面，保持彼此间的相对位置
        return rules.sortedBy { rank[it.id] ?: -1 }
    }

    /**
     * The UI calls this after showing the message so it is not shown again.
     */
    fun consumeToast() { _toast.value = null }

    fun loadWindowWatch() {
        viewModelScope.launch {
            // On failure, _windowWatch keeps its previous value, which is null before the first
            // success.
            _windowWatchLoading.value = true
            when (val r = subRepo.getWindowWatch()) {
                is ApiResult.Success -> _windowWatch.value = r.data
                is ApiResult.Error -> {
                    // 拉取失败不阻塞整页，只弹 toast
                    _toast.value = r.message
                }
                ApiResult.Loading -> Unit
            }
            _windowWatchLoading.value = false
        }
    }

    fun saveWindowWatch(
        enabled: Boolean,
        hours: List<Int>,
        intervalMinutes: Int,
        bank: String,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            _windowWatchSaving.value = true
            val req = WindowWatchReq(
                enabled = enabled,
                hours = hours,
                interval_minutes = intervalMinutes,
                bank = bank
            )
            // Only the watch settings are sent here. The alert rule list is not touched.
            when (val r = subRepo.updateWindowWatch(req)) {
                is ApiResult.Success -> {
                    // 优先使用后端的 message，本地兜底保证总有反馈
                    val tip = r.data.message
                        ?: if (enabled) "近期高低价提醒已开启" else "近期高低价提醒已关闭"
                    _toast.value = tip
                    // Re-reads the settings from the server instead of building them from req. It
                    // launches separately, so onDone runs without waiting for that reload.
                    loadWindowWatch()
                    onDone()
                }
                is ApiResult.Error -> _toast.value = r.message
                ApiResult.Loading -> Unit
            }
            // Reset after success or error, once the update call has returned.
            _windowWatchSaving.value = false
        }
    }
}
