package top.draravik.app.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 格子项：标题+图标+点击回调。
 */
data class GridItem(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit
) {
    /** 图标上的角标数字，大于 0 时显示（在线客服的未读数）。 */
    var badge: Int = 0
}
