/*
 * Exposes the stored ongoing-monitor flag as a flow of Booleans, emitting one flag per preferences
 * value.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonitorOngoingFlow(
    private val upstream: Flow<Preferences>,
    private val store: TokenStore,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects upstream again, through a new MonitorOngoingFlowCollector.
        return upstream.collect(MonitorOngoingFlowCollector(collector, store))
    }
}
