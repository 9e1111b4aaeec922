/*
 * Emits the price color scheme for each preferences value, and only ever emits "green_up" or
 * "red_up".
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PriceColorFlowCollector(
    private val collector: FlowCollector<String>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key is treated as "red_up".
        val v = value[store.KEY_PRICE_COLOR] ?: "red_up"
        // Any value other than "green_up" falls back to "red_up"
        val resolved = if (v == "green_up") "green_up" else "red_up"
        // For example, a stored "blue" is emitted as "red_up", and a stored "green_up" is emitted
        // unchanged.
        return collector.emit(resolved)
    }
}
