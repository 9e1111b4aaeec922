package top.draravik.app.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Read by MainScreen's TABS; icon and anim are set separately, so either can change alone.
 */
internal data class TabItem(val title: String, val icon: ImageVector, val anim: TabAnim)
