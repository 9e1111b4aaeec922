/*
 * Draws a close icon tinted with the palette's secondary text colour and gives it a content
 * description for accessibility.
 */
package top.draravik.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

internal class BottomSheetFormCloseIcon(private val colors: GoldColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Filled.Close, contentDescription = "关闭", tint = colors.textSecondary)
    }
}
