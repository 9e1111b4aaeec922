package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

private class TrialSendText(
    private val colors: GoldColors,
) {
    @Composable
    fun RowScope.Content() {
        // Send label uses the gold accent, unlike the secondary-colored cancel label.
        Text(
            text = "发送",
            color = colors.gold,
        )
    }
}
