package top.draravik.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeFlowCollector(
  private val downstream: FlowCollector<String>,
  private val store: TokenStore,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset theme falls back to dark, the same result as any unknown stored value.
    val theme: String = value[store.KEY_THEME] ?: "dark"
    // Any stored value other than "light" is treated as dark.
    downstream.emit(if (theme == "light") "light" else "dark")
  }
}
