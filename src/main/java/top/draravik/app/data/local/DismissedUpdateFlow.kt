/*
 * Exposes an Int flow over a preferences flow; collecting it collects upstream through a
 * DismissedUpdateFlowCollector, giving one emission per snapshot.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedUpdateFlow(
  private val upstream: Flow<Preferences>,
  private val store: TokenStore,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect(DismissedUpdateFlowCollector(collector, store))
  }
}
