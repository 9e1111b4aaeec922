/*
 * Calls the view model's stop when the Compose effect is disposed, releasing its SSE hold.
 */
package top.draravik.app.ui.market

import androidx.compose.runtime.DisposableEffectResult

class StopMarketOnDispose(private val vm: MarketViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.stop()
    }
}
