/*
 * Renders the button that starts a support session from the draft text. It is enabled only while
 * no creation is running and the draft is not blank, and it hands the draft to model.startSession.
 */
package top.draravik.app.ui.support

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import top.draravik.app.ui.theme.GoldColors

@Composable
private fun SendButton(
    model: SupportInboxViewModel,
    onOpenChat: (kotlin.Long) -> kotlin.Unit,
    newText: MutableState<String>,
    showNew: MutableState<Boolean>,
    creating: Boolean,
    colors: GoldColors,
) {
    TextButton(
        onClick = {
            model.startSession(newText.value) { id ->
                newText.value = ""
                showNew.value = false
                onOpenChat(id)
            }
        },
        enabled = !creating && newText.value.isNotBlank(),
    ) {
        Text(
            if (creating) "提交中…" else "发送",
            color = if (!creating && newText.value.isNotBlank()) colors.gold else colors.textSecondary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
