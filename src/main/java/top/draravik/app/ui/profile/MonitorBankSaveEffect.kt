/*
 * Stores the chosen bank code, then asks for a forced visual refresh of the ongoing notification
 * after the save has finished.
 */
package top.draravik.app.ui.profile

import android.content.Context
import top.draravik.app.di.AppContainer
import top.draravik.app.notify.AlertNotificationHelper

/** 保存监控银行并刷新常驻通知 */
internal suspend fun saveMonitorBankAndNotify(container: AppContainer, bankCode: String, context: Context) {
    container.tokenStore.saveMonitorBank(bankCode)
    AlertNotificationHelper.pushMonitorUpdate(context, forceVisual = true)
}
