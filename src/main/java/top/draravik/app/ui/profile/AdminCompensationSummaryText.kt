/*
 * Builds the dialog's summary as one 13sp secondary-colored text: target label, optional email,
 * duration in days, and a warning that the grant is irreversible.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.GoldColors

/** AdminCompensationScreen 二次确认 dialog 的说明文字 */
@Suppress("unused")
internal class AdminCompensationSummaryText(
    private val scopeLabel: String,
    private val days: Int,
    private val colors: GoldColors,
    private val scope: MutableState<String>,
    private val email: MutableState<String>,
) {
    @Composable
    operator fun invoke() = Text(
        buildString {
            append("对象：$scopeLabel")
            // The email is added only when scope holds "single"; reading scope.value and
            // email.value here recomposes the text when either changes.
            if (scope.value == "single") append("（${email.value}）")
            // For example, days = 30 yields the line 时长：30 天.
            append("\n时长：$days 天")
            append("\n\n时长将直接加到用户账户并发送补偿邮件，此操作不可撤销。")
        },
        color = colors.textSecondary,
        fontSize = 13.sp,
    )
}
