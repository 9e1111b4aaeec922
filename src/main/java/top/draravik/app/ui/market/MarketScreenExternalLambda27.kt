package top.draravik.app.ui.market

// Original file: MarketScreen.kt
class MarketScreenExternalLambda27(
    val enabled: Boolean,
    val scope: kotlinx.coroutines.CoroutineScope,
    val snackbarHostState: androidx.compose.material3.SnackbarHostState,
    val container: top.draravik.app.di.AppContainer,
    val state: androidx.compose.runtime.State<Boolean>,
) : () -> kotlin.Unit {
    override fun invoke() {
        // Passes the State object itself, not a value read when this lambda was built.
        onAlertLineClick(enabled, scope, snackbarHostState, container, state)
    }
}
