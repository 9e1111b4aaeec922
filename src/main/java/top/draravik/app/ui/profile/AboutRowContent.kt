/*
 * Shows a single tappable row in the profile screen's about group, with a fixed title, subtitle
 * and info icon; tapping it only forwards to the onOpenAbout callback given at construction.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable

/**
 * 「关于」分组里的单行入口。
 */
class AboutRowContent(
    private val onOpenAbout: () -> Unit
) {
    /**
     * The row has no divider but shows a chevron, and onOpenAbout is passed straight through as
     * its click handler.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // About — version + update-check entry.
        ProfileSettingRow(
            title = "关于",
            subtitle = "版本与更新",
            icon = Icons.Filled.Info,
            showDivider = false,
            showChevron = true,
            onClick = onOpenAbout
        )
    }
}
