package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

internal class MonitorBankFlowCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // The raw value is null when unset and goes through normalizeMarketBank before emitting.
    downstream.emit(store.normalizeMarketBank(value[store.KEY_MONITOR_BANK]))
  }
}
