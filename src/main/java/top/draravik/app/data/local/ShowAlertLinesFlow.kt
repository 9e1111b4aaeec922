package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits whether alert lines are shown; off until explicitly stored as true.
 */
internal class ShowAlertLinesFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<Boolean> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
    upstream.collect(ShowAlertLinesFlowCollector(collector, store))
  }
}
