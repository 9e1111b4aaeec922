package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

private class UserActionMenuCloseText(
    private val colors: GoldColors,
) {
    @Composable
    fun RowScope.Content() {
        // Close label in the secondary text color; this draws text only, with no click.
        Text(
            text = "关闭",
            color = colors.textSecondary,
        )
    }
}
