/*
 * Pairs a strategy kind key with its tab label and icon.
 */
package top.draravik.app.ui.alerts

import androidx.compose.ui.graphics.vector.ImageVector

data class StrategyTab(val kind: String, val label: String, val icon: ImageVector)
