/*
 * Exposes a Boolean flow over a preferences flow; each collection subscribes upstream through a
 * ShowAlertLinesFlowCollector, giving one value per snapshot.
 */
package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAlertLinesFlow(
  private val upstream: Flow<Preferences>,
  private val store: TokenStore,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(ShowAlertLinesFlowCollector(collector, store))
  }
}
