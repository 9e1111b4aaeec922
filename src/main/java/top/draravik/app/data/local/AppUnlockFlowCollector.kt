/*
 * Reads the app-unlock entry from each incoming preferences value and forwards it as a Boolean.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppUnlockFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: TokenStore,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing entry is sent as false.
        val it = value[store.KEY_APP_UNLOCK] ?: false
        return collector.emit(it)
    }
}
