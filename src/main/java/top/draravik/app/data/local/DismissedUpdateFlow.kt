package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits the dismissed-update value per snapshot; a missing entry reads as zero.
 */
internal class DismissedUpdateFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<Int> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
    upstream.collect(DismissedUpdateFlowCollector(collector, store))
  }
}
