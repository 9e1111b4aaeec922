/*
 * For each snapshot, passes the stored value (null when absent) through store.normalizeMarketBank
 * and emits that result downstream.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MonitorBankFlowCollector(
  private val downstream: FlowCollector<String>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(store.normalizeMarketBank(value[store.KEY_MONITOR_BANK]))
  }
}
