/*
 * Switch for live price updates that depends on the ongoing-notification setting. It is checked
 * only when both stored flags are true, and it is disabled while the ongoing notification is off.
 * Toggling it launches a coroutine that stores the new value and then forces a notification
 * refresh.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.notify.AlertNotificationHelper

/** 实时价格更新开关，仅在常驻通知开启时可用 */
internal class MonitorLivePriceSwitch(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val switchColors: SwitchColors,
    private val monitorLivePrice: State<Boolean>,
    private val monitorOngoing: State<Boolean>,

    ) {
    @Composable
    fun Content() {
        val livePrice by monitorLivePrice
        val ongoing by monitorOngoing
        // For example, livePrice true and ongoing false shows the switch unchecked and disabled.
        // The stored true is kept, so turning ongoing back on shows it checked again.
        val checked = livePrice && ongoing
        val enabled = ongoing
        // Keyed on scope, container and context, so the same callback is reused across
        // recompositions until one of them changes.
        val onCheckedChange: (Boolean) -> Unit = remember(scope, container, context) { { newValue: Boolean ->
            scope.launch {
                // The switch keeps no local state. It only moves when monitorLivePrice changes.
                container.tokenStore.saveMonitorLivePrice(newValue)
                AlertNotificationHelper.pushMonitorUpdate(context, forceVisual = true)
            }
        } }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = switchColors,
        )
    }
}
