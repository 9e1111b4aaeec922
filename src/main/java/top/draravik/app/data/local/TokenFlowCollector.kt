/*
 * Forwards the value stored under the key for each snapshot, emitting null when it is absent
 * instead of substituting a default.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TokenFlowCollector(
  private val downstream: FlowCollector<String?>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[store.KEY_TOKEN])
  }
}
