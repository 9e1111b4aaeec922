/*
 * Maps each preferences snapshot to one Boolean for downstream, defaulting to false when the key
 * holds no value.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAlertLinesFlowCollector(
  private val downstream: FlowCollector<Boolean>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[store.KEY_SHOW_ALERT_LINES] ?: false)
  }
}
