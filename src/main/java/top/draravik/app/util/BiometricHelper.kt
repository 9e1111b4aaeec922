/*
 * Wraps androidx.biometric so callers can check whether biometric authentication is available, get
 * a readable status message, and show the system prompt through plain callbacks. canAuthenticate
 * and statusLabel run the same BiometricManager check with BIOMETRIC_WEAK. That matches the
 * authenticator class authenticate allows, so a true result means the prompt can be shown.
 * authenticate builds a fresh BiometricPrompt on each call and turns the library's result codes
 * into success, error or cancel callbacks.
 */
package top.draravik.app.util

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** 生物识别（指纹）助手：用 androidx.biometric。 */
object BiometricHelper {

    /** 当前是否可用（已录入且硬件正常）。 */
    fun canAuthenticate(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        // Only BIOMETRIC_SUCCESS counts; any other status, such as no enrolled fingerprint or
        // unavailable hardware, returns false.
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /** 当前可用状态的说明文案。 */
    fun statusLabel(context: Context): String {
        return when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> "本机已支持指纹/生物识别"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "尚未录入指纹，请先在系统设置中添加"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "本机不支持生物识别"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "生物识别硬件暂不可用"
            else -> "当前无法使用生物识别"
        }
    }

    /**
     * 拉起系统指纹/生物识别弹窗。
     * @param activity 宿主 Activity（BiometricPrompt 需要 FragmentActivity）
     * @param onSuccess 验证通过回调
     * @param onError 验证出错回调（携带错误文案）
     * @param onCancel 用户或系统取消时的回调
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String = "验证身份",
        subtitle: String = "请验证指纹以继续",
        negativeButton: String = "取消",
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
        onCancel: () -> Unit = {},
    ) {
        // Callbacks are delivered on the main thread, so onSuccess, onError and onCancel may
        // update UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A user cancel, a tap on the negative button and a system cancel all go to
                    // onCancel; every other error code goes to onError with the system's message
                    // text.
                    when (errorCode) {
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_CANCELED -> onCancel()
                        else -> onError(errString.toString())
                    }
                }

                override fun onAuthenticationFailed() {
                    // 单次识别失败但未锁定，系统会自动允许重试，这里不做处理
                }
            },
        )
        // A negative button text is required here because only biometrics, not a device
        // credential, are allowed; the builder rejects a prompt without one.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeButton)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        prompt.authenticate(info)
    }
}
