/*
 * Reads the ongoing-monitor entry from each preferences value and forwards it as a Boolean.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonitorOngoingFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing entry is sent as true, so this flag is on until false is stored.
        val it = value[store.KEY_MONITOR_ONGOING] ?: true
        return collector.emit(it)
    }
}
