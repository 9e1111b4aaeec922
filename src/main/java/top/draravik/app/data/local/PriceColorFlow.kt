/*
 * Exposes the stored price color scheme as a flow of Strings, emitting one value per preferences
 * value.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceColorFlow(
    private val upstream: Flow<Preferences>,
    private val store: TokenStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call collects upstream again, through a new PriceColorFlowCollector.
        return upstream.collect(PriceColorFlowCollector(collector, store))
    }
}
