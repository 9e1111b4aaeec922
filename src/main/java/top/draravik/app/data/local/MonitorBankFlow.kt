package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits a non-null bank string for every preferences snapshot.
 */
internal class MonitorBankFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<String> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
    upstream.collect(MonitorBankFlowCollector(collector, store))
  }
}
