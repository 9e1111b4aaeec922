package top.draravik.app.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; icon and anim are set separately, so either can change alone.
 */
private data class TabItem(val label: String, val icon: ImageVector, val anim: TabAnim)
