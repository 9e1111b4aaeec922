/*
 * Runs a two-stage email login: the user solves an image captcha to get a one-time code by email,
 * then submits that code to log in. The input handlers clean each field into its StateFlow and
 * most of them clear the error. refreshCaptcha loads a captcha id and SVG when the model is
 * created and again after failures. sendOtp checks the captcha, trades the returned token for an
 * emailed code and starts a 60-second countdown, and login sends the email, the code and the
 * invite code. The step flow rejects overlapping sends, and the countdown blocks resending until
 * it reaches zero.
 */
package top.draravik.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.repo.AuthRepo

class LoginViewModel(private val repo: AuthRepo) : ViewModel() {

    /**
     * CaptchaVerifying and SendingOtp mark a sendOtp call in progress, and while either is set a
     * repeat call returns at once.
     */
    enum class Step { Idle, CaptchaVerifying, SendingOtp, OtpSent, LoggingIn }

    private val _step = MutableStateFlow(Step.Idle)
    val step: StateFlow<Step> = _step.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _otp = MutableStateFlow("")
    val otp: StateFlow<String> = _otp.asStateFlow()

    private val _inviteCode = MutableStateFlow("")
    val inviteCode: StateFlow<String> = _inviteCode.asStateFlow()

    private val _captchaSvg = MutableStateFlow<String?>(null)
    val captchaSvg: StateFlow<String?> = _captchaSvg.asStateFlow()

    private val _captchaLoading = MutableStateFlow(false)
    val captchaLoading: StateFlow<Boolean> = _captchaLoading.asStateFlow()

    private val _captchaCode = MutableStateFlow("")
    val captchaCode: StateFlow<String> = _captchaCode.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _otpCountdown = MutableStateFlow(0)
    val otpCountdown: StateFlow<Int> = _otpCountdown.asStateFlow()

    /**
     * Id of the captcha now on screen, sent with the typed code in sendOtp. It is replaced only
     * when a load returns both an id and an SVG.
     */
    private var captchaId: String? = null
    private val emailRegex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Kept so that starting a new countdown cancels the one still running.
     */
    private var countdownJob: Job? = null

    init {
        refreshCaptcha()
    }

    fun onEmailChange(v: String) { _email.value = v; _error.value = null }
    fun onOtpChange(v: String) {
        // Keeps digits only, capped at six, so "12a3 4567" becomes "123456".
        _otp.value = v.filter { it.isDigit() }.take(6)
        _error.value = null
    }
    fun onInviteCodeChange(v: String) { _inviteCode.value = v }
    fun onCaptchaCodeChange(v: String) {
        // Letters and digits only, capped at four, which matches the length check in sendOtp.
        _captchaCode.value = v.filter { it.isLetterOrDigit() }.take(4)
        _error.value = null
    }

    fun refreshCaptcha() {
        // Prevents parallel loads. The flag is cleared after any result branch.
        if (_captchaLoading.value) return
        _captchaLoading.value = true
        viewModelScope.launch {
            when (val r = repo.captchaImage()) {
                is ApiResult.Success -> {
                    if (r.data.success && !r.data.captchaId.isNullOrBlank() && !r.data.svg.isNullOrBlank()) {
                        captchaId = r.data.captchaId
                        _captchaSvg.value = r.data.svg
                        // Clears the typed answer, because it was entered for the previous image.
                        _captchaCode.value = ""
                    } else {
                        _error.value = "验证码加载失败，请点击图片重试"
                    }
                }
                is ApiResult.Error -> _error.value = r.message
                ApiResult.Loading -> {}
            }
            _captchaLoading.value = false
        }
    }

    fun sendOtp() {
        val address = _email.value.trim()
        if (!emailRegex.matches(address)) {
            _error.value = "请先填写正确邮箱"
            return
        }
        val captcha = _captchaCode.value.trim()
        val cid = captchaId
        if (cid.isNullOrBlank() || captcha.length != 4) {
            _error.value = "请输入图形验证码"
            return
        }
        // A running countdown means a code was sent recently, so the call returns without setting
        // an error.
        if (_otpCountdown.value > 0) return
        if (_step.value == Step.CaptchaVerifying || _step.value == Step.SendingOtp) return

        _step.value = Step.CaptchaVerifying
        _error.value = null
        _notice.value = null
        viewModelScope.launch {
            val verifyResult = repo.captchaVerify(cid, captcha)
            // Only Success moves on to sending. An Error resets the step and loads a new captcha,
            // so the answer just checked is not reused.
            if (verifyResult !is ApiResult.Success) {
                if (verifyResult is ApiResult.Error) {
                    _error.value = verifyResult.message
                    _step.value = Step.Idle
                    refreshCaptcha()
                }
                return@launch
            }
            // A Success with a blank token is handled like a failed verification.
            val token = verifyResult.data.token
            if (token.isNullOrBlank()) {
                _error.value = "验证失败，请重试"
                _step.value = Step.Idle
                refreshCaptcha()
                return@launch
            }
            _step.value = Step.SendingOtp
            when (val r = repo.sendOtp(address, token)) {
                is ApiResult.Success -> {
                    _step.value = Step.OtpSent
                    _error.value = null
                    _notice.value = "验证码已发送，请查收邮件"
                    // Starts the countdown before the step returns to Idle, so a new sendOtp call
                    // is blocked by the countdown rather than by the step.
                    startCountdown(60)
                    _step.value = Step.Idle
                }
                is ApiResult.Error -> {
                    _error.value = r.message
                    _step.value = Step.Idle
                    refreshCaptcha()
                }
                ApiResult.Loading -> {}
            }
        }
    }

    fun login() {
        val address = _email.value.trim()
        val otpCode = _otp.value.trim()
        if (!emailRegex.matches(address)) {
            _error.value = "邮箱格式不正确"
            return
        }
        if (otpCode.length != 6) {
            _error.value = "请输入6位验证码"
            return
        }
        _step.value = Step.LoggingIn
        viewModelScope.launch {
            // The invite code is trimmed and may be empty.
            when (val r = repo.login(address, otpCode, _inviteCode.value.trim())) {
                is ApiResult.Success -> {
                    // A Success counts only with the success flag set and a non-blank token. Any
                    // other Success gets the generic error.
                    if (r.data.success && !r.data.token.isNullOrBlank()) {
                        _error.value = null
                    } else {
                        _error.value = "登录失败，请重试"
                    }
                    _step.value = Step.Idle
                }
                is ApiResult.Error -> {
                    _error.value = r.message
                    _step.value = Step.Idle
                }
                ApiResult.Loading -> {}
            }
        }
    }

    private fun startCountdown(seconds: Int) {
        // Cancels any earlier countdown so that two loops never decrement the same value.
        countdownJob?.cancel()
        _otpCountdown.value = seconds
        countdownJob = viewModelScope.launch {
            while (_otpCountdown.value > 0) {
                // Ticks once per second, so a countdown of 60 reaches zero after about 60 seconds.
                delay(1000)
                _otpCountdown.value -= 1
            }
            // Loads a fresh captcha once the countdown ends, so the next send uses a new image.
            refreshCaptcha()
        }
    }
}
