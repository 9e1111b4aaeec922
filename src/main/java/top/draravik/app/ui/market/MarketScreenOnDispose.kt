package top.draravik.app.ui.market

// Original file: MarketScreen.kt
class MarketScreenOnDispose(private val vm: MarketViewModel) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Called when the owning effect is disposed; stops the view model.
        vm.stop()
    }
}
