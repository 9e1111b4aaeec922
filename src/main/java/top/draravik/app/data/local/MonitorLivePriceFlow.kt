/*
 * Exposes the stored live-price monitoring flag as a flow of Booleans, emitting one flag per
 * preferences value.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonitorLivePriceFlow(
    private val upstream: Flow<Preferences>,
    private val store: TokenStore,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream again, through a new MonitorLivePriceFlowCollector.
        return upstream.collect(MonitorLivePriceFlowCollector(collector, store))
    }
}
