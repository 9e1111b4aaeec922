/*
 * Reads the live-price monitoring entry from each preferences value and forwards it as a Boolean.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonitorLivePriceFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing entry is sent as false, while the ongoing flag defaults to true.
        val it = value[store.KEY_MONITOR_LIVE_PRICE] ?: false
        return collector.emit(it)
    }
}
