package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits the app notification switch per snapshot; enabled unless stored false.
 */
internal class AppNotifyFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<Boolean> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
    upstream.collect(AppNotifyFlowCollector(collector, store))
  }
}
