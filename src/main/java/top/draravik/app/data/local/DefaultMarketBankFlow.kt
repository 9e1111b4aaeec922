/*
 * Exposes the stored default market bank as a flow of Strings, emitting one value per preferences
 * value.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultMarketBankFlow(
    private val upstream: Flow<Preferences>,
    private val store: TokenStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing is emitted until upstream emits, and each upstream value produces exactly one
        // string.
        return upstream.collect(DefaultMarketBankFlowCollector(collector, store))
    }
}
