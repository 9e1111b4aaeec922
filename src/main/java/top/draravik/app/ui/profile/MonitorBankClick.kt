/*
 * MonitorBankClick stores its arguments as a no-argument function object so a menu item can take
 * it as its click callback. Invoking it hands everything to monitorBankAction.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer

/** 选择监控银行菜单项的点击回调 */
class MonitorBankClick(
    val dismiss: () -> Any?,
    val code: String,
    val scope: CoroutineScope,
    val monitorBank: State<*>,
    val container: AppContainer,
    val context: Context,

    ) : Function0<Any?> {
    override fun invoke(): Any? = monitorBankAction(dismiss, code, scope, monitorBank, container, context)
}

/** 先关闭菜单；只有选了不同的银行才保存并刷新常驻通知 */
internal fun monitorBankAction(
    dismiss: () -> Any?,
    code: String,
    scope: CoroutineScope,
    monitorBank: State<*>,
    container: AppContainer,
    context: Context,
): Any? {
    // The menu closes first, even when the same bank was picked and nothing is saved.
    dismiss()
    // The State is star-typed, so its value is compared as Any? with the String code. Picking the
    // current bank skips both the save and the notification refresh.
    if (monitorBank.value != code) scope.launch { saveMonitorBankAndNotify(container, code, context) }
    return Unit
}
