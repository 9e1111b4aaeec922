/*
 * Maps each preferences snapshot to one Int for downstream, emitting 0 when nothing is stored
 * under the key.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedUpdateFlowCollector(
  private val downstream: FlowCollector<Int>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[store.KEY_DISMISSED_UPDATE] ?: 0)
  }
}
