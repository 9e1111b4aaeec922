/*
 * Exposes a String flow over a preferences flow; collecting it subscribes upstream through a
 * MonitorBankFlowCollector, which emits once per snapshot.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MonitorBankFlow(
  private val upstream: Flow<Preferences>,
  private val store: TokenStore,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(MonitorBankFlowCollector(collector, store))
  }
}
