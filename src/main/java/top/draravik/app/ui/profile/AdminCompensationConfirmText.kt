/*
 * Supplies the confirm button's label, drawn in the theme's gold color.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

/** AdminCompensationScreen 二次确认 dialog 中确认按钮的 Text */
@Suppress("unused")
internal class AdminCompensationConfirmText(
    private val colors: GoldColors,
) {
    /**
     * The RowScope receiver means it can be called only inside row-scoped content, such as a
     * button's content lambda.
     */
    @Composable
    operator fun RowScope.invoke() = Text("确认", color = colors.gold)
}
