package top.draravik.app.ui.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

// Content of the cancel TextButton in the support inbox screen
internal class SupportInboxCancelLabel(
    private val colors: GoldColors,
) {
    /**
     * Matches the RowScope content slot of Material3 buttons; built once per label instance.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text("取消", color = colors.textSecondary)
    }
}
