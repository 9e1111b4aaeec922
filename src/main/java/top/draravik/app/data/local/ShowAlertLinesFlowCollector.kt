package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

internal class ShowAlertLinesFlowCollector(
  private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Defaults to false when unset, unlike the app-notify setting, which defaults on.
    downstream.emit(value[store.KEY_SHOW_ALERT_LINES] ?: false)
  }
}
