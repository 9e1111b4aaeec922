/*
 * Renders the confirmation dialog's cancel action as a text button that closes the dialog. It does
 * this by writing false into the shared open flag.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.draravik.app.ui.theme.GoldColors

/** AdminCompensationScreen 二次确认 dialog 的取消按钮，点击后关闭 dialog */
@Suppress("unused")
internal class AdminCompensationCancelButton(
    private val confirmOpen: MutableState<Boolean>,
    private val colors: GoldColors,
) {
    @Composable
    operator fun invoke() = TextButton(onClick = { confirmOpen.value = false }) {
        Text("取消", color = colors.textSecondary)
    }
}
