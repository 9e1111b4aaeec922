/*
 * Renders a close label in the theme's secondary text color, for use inside a row.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

internal class FeedbackDetailCloseText(
    private val colors: GoldColors,
) {
    @Composable
    fun RowScope.Content() {
        Text("关闭", color = colors.textSecondary)
    }
}
