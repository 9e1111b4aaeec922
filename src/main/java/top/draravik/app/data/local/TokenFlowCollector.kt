package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

internal class TokenFlowCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<String?>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Emits null while no token is stored; the missing value is not defaulted.
    downstream.emit(value[store.KEY_TOKEN])
  }
}
