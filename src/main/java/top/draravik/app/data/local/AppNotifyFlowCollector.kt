/*
 * Turns each preferences snapshot into one Boolean for the downstream collector, using true when
 * the key is absent.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AppNotifyFlowCollector(
  private val downstream: FlowCollector<Boolean>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[store.KEY_APP_NOTIFY] ?: true)
  }
}
