/*
 * Builds the profile home grid menu that GridMenu renders. Each entry passes a ProfileRoutes
 * string to the supplied onOpen callback. The support entry shows the collected supportUnread
 * value as its badge, and the admin entry is added only when isAdmin is true.
 */
package top.draravik.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import top.draravik.app.ui.feature.supportcenter.supportUnread

/** 个人主页分组内的网格菜单内容;管理员额外显示"管理员"入口。 */
class ProfileHomeGridContent(
    private val onOpen: (String) -> Unit,
    private val isAdmin: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Collecting as state makes this composable recompose whenever the unread value changes,
        // so the badge stays current.
        val unread by supportUnread.collectAsState()
        val items = buildList {
            add(GridItem("主题切换", Icons.Filled.Palette) { onOpen(ProfileRoutes.THEME) })
            add(GridItem("通知提醒", Icons.Filled.Notifications) { onOpen(ProfileRoutes.NOTIFY) })
            // The badge is assigned after construction with also, using the unread value read in
            // this composition.
            add(GridItem("在线客服", Icons.Filled.SupportAgent) { onOpen(ProfileRoutes.SUPPORT) }.also { it.badge = unread })
            add(GridItem("设置", Icons.Filled.Settings) { onOpen(ProfileRoutes.SETTINGS) })
            // Non-admins get four entries and admins get five, with the admin entry always last.
            if (isAdmin) add(GridItem("管理员", Icons.Filled.AdminPanelSettings) { onOpen(ProfileRoutes.ADMIN) })
        }
        GridMenu(items)
    }
}
