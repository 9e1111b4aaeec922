/*
 * Reads the default market bank entry and passes it through TokenStore.normalizeMarketBank before
 * forwarding it.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultMarketBankFlowCollector(
    private val collector: FlowCollector<String>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // The lookup is null when the key is absent, and normalizeMarketBank receives that null as
        // it is.
        return collector.emit(store.normalizeMarketBank(value[store.KEY_DEFAULT_MARKET_BANK]))
    }
}
