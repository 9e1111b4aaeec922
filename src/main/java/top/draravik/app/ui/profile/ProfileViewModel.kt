/*
 * Keeps the profile screen's user info, invite summary, membership flag, theme, loading flag and
 * one-shot toast in private mutable flows, exposed read-only. Construction calls load, which
 * fetches everything in order inside one coroutine, and a failed call leaves the previous value.
 * setTheme updates the flow and local storage before calling the server, and the server's result
 * comes back as a toast that consumeToast clears.
 */
package top.draravik.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.InviteSummary
import top.draravik.app.data.model.MeResp
import top.draravik.app.data.repo.AuthRepo
import top.draravik.app.data.repo.ProfileRepo
import top.draravik.app.data.repo.SubscriptionRepo

class ProfileViewModel(
    private val repo: ProfileRepo,
    private val subRepo: SubscriptionRepo,
    private val authRepo: AuthRepo
) : ViewModel() {
    /**
     * Stays null until me() first succeeds, and expiryText treats null as not activated.
     */
    private val _me = MutableStateFlow<MeResp?>(null)
    val me: StateFlow<MeResp?> = _me.asStateFlow()
    private val _invite = MutableStateFlow<InviteSummary?>(null)
    val invite: StateFlow<InviteSummary?> = _invite.asStateFlow()
    private val _memberActive = MutableStateFlow(false)
    val memberActive: StateFlow<Boolean> = _memberActive.asStateFlow()
    // 主题:cloud(权威) 为准,支持 light|dark
    private val _theme = MutableStateFlow("dark")
    val theme: StateFlow<String> = _theme.asStateFlow()
    /**
     * Starts true because init runs load right away.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    init {
        load()
    }

    // 到期时间文本:需 me 中的订阅有效且 expires_at 非空,时间取 subRepo.expiryMs();
    // 否则(或 expiryMs <= 0)→ 未开通。
    fun expiryText(): String {
        val sub = _me.value?.subscription
        if (sub == null || !sub.is_active || sub.expires_at.isNullOrBlank()) return "未开通"
        val ms = subRepo.expiryMs()
        if (ms <= 0L) return "未开通"
        // The formatter is pinned to Asia/Shanghai, so the text does not depend on the device time
        // zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return "到期：${fmt.format(Date(ms))}"
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            (repo.me() as? ApiResult.Success)?.let { _me.value = it.data }
            // Refreshing first means isActive is read only after refresh returns.
            subRepo.refresh()
            _memberActive.value = subRepo.isActive()
            (repo.inviteSummary() as? ApiResult.Success)?.let { _invite.value = it.data }
            (repo.getTheme() as? ApiResult.Success)?.let {
                // Any value other than "light", null included, becomes "dark".
                _theme.value = if (it.data.theme == "light") "light" else "dark"
            }
            // Reached even when calls return errors, because results are only checked for Success.
            _loading.value = false
        }
    }

    fun setTheme(theme: String, onLocalSaved: suspend (String) -> Unit) {
        viewModelScope.launch {
            val t = if (theme == "light") "light" else "dark"
            _theme.value = t
            // The local save happens before updateTheme, and the theme flow is not rolled back if
            // the server returns an error.
            onLocalSaved(t)
            when (val r = repo.updateTheme(t)) {
                is ApiResult.Success -> _toast.value = "主题已更新"
                is ApiResult.Error -> _toast.value = r.message
                else -> {}
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch { authRepo.logout(); onDone() }
    }

    /**
     * Reset to null, because StateFlow skips equal values and a repeated "主题已更新" would otherwise
     * not be emitted again.
     */
    fun consumeToast() { _toast.value = null }
}
