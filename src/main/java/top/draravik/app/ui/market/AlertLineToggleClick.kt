package top.draravik.app.ui.market

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.di.AppContainer

class AlertLineToggleClick(
    val hasSubscription: Boolean,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState,
    val container: AppContainer,
    val showAlertLines: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the State object itself, not a value read when this lambda was built.
        onAlertLineClick(hasSubscription, scope, snackbarHostState, container, showAlertLines)
    }
}
