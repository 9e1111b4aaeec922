package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

internal class AppNotifyFlowCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Unset means enabled, so only an explicitly stored false turns notifications off.
    downstream.emit(value[store.KEY_APP_NOTIFY] ?: true)
  }
}
