/*
 * Exposes a nullable String flow; each collection subscribes upstream through a
 * TokenFlowCollector, which forwards one value per preferences snapshot.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TokenFlow(
  private val upstream: Flow<Preferences>,
  private val store: TokenStore,
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(TokenFlowCollector(collector, store))
  }
}
