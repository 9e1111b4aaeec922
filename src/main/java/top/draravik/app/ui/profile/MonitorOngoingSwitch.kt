/*
 * Switch for the ongoing notification. Toggling it launches a coroutine that stores the new value
 * and then starts or stops PriceAlertService to match. Unlike the live-price switch, it has no
 * enabled condition, so it can always be toggled.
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
import top.draravik.app.notify.PriceAlertService

/** 常驻 ongoing notification 开关 */
internal class MonitorOngoingSwitch(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val switchColors: SwitchColors,
    private val monitorOngoing: State<Boolean>,

    ) {
    @Composable
    fun Content() {
        val checked by monitorOngoing
        // Keyed on scope, container and context, so recompositions reuse one callback until one of
        // them changes.
        val onCheckedChange: (Boolean) -> Unit = remember(scope, container, context) { { newValue: Boolean ->
            scope.launch {
                // The save finishes before the service call in the same coroutine, so the stored
                // flag already holds the new value when the service is started or stopped.
                container.tokenStore.saveMonitorOngoing(newValue)
                if (newValue) {
                    PriceAlertService.start(context)
                } else {
                    PriceAlertService.stop(context)
                }
            }
        } }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = switchColors,
        )
    }
}
