package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits only "light" or "dark", one value per preferences snapshot.
 */
internal class ThemeFlow(
  private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
  private val store: TokenStore,
) : kotlinx.coroutines.flow.Flow<String> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
    upstream.collect(ThemeFlowCollector(collector, store))
  }
}
