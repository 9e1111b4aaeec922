package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits once per preferences snapshot, so the same token repeats when other keys change.
 */
internal class TokenFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<String?> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
    upstream.collect(TokenFlowCollector(collector, store))
  }
}
