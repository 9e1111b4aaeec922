/*
 * Shows a switch for fingerprint unlock whose position comes only from unlockEnabled, so toggling
 * it does not move it by itself. Either direction goes through promptBiometric with its own title.
 * Only the onSuccess callback saves the new value to tokenStore and confirms it with a snackbar.
 * The shared unlocking state, which is handed to promptBiometric, keeps the switch disabled while
 * it is true.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer

// Fingerprint unlock switch; each change must pass a biometric prompt before it is saved.
internal class UnlockSwitchContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val switchColors: SwitchColors,
    private val unlockEnabled: State<Boolean>,
    private val unlocking: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        Switch(
            checked = unlockEnabled.value,
            onCheckedChange = { enabled ->
                if (enabled) {
                    promptBiometric(
                        context = context,
                        scope = scope,
                        snackbar = snackbar,
                        unlocking = unlocking,
                        title = "开启指纹解锁",
                        onSuccess = {
                            scope.launch {
                                container.tokenStore.saveAppUnlock(true)
                                // The snackbar is shown only after saveAppUnlock returns, because
                                // both calls run in order in one coroutine.
                                snackbar.showSnackbar("已开启")
                            }
                        },
                    )
                } else {
                    // Turning the setting off also needs a successful prompt. If onSuccess is
                    // never called, the stored value and the switch stay as they were.
                    promptBiometric(
                        context = context,
                        scope = scope,
                        snackbar = snackbar,
                        unlocking = unlocking,
                        title = "关闭指纹解锁",
                        onSuccess = {
                            scope.launch {
                                container.tokenStore.saveAppUnlock(false)
                                snackbar.showSnackbar("已关闭")
                            }
                        },
                    )
                }
            },
            enabled = !unlocking.value,
            colors = switchColors,
        )
    }
}
