package top.draravik.app.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 格子项：标题+图标+点击回调。
 */
data class GridItem(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
