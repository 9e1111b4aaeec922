package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

private class TrialCancelText(
    private val colors: GoldColors,
) {
    @Composable
    fun RowScope.Content() {
        // Cancel label uses the secondary text color, set apart from the gold send label.
        Text(
            text = "取消",
            color = colors.textSecondary,
        )
    }
}
