package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

/**
 * Cancel label drawn in the secondary text color, not the gold accent.
 */
private class ExtendDialogCancelText(
    private val colors: GoldColors,
) {
    @Composable
    fun RowScope.Content() {
        Text("取消", color = colors.textSecondary)
    }
}
