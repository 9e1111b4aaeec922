package top.draravik.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.Gold

/**
 * 确认弹窗（删除等不可撤销操作）。确认只调用 onConfirm，弹窗保持打开并在 loading 时转圈；
 * 调用方在操作完成后清掉自己的状态来关闭它。取消 / 点外面调用 onDismiss（loading 时忽略）。
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    loading: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = Gold.current
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        containerColor = colors.card,
        shape = RoundedCornerShape(18.dp),
        title = { Text(title, color = colors.textPrimary, fontWeight = FontWeight.SemiBold) },
        text = { Text(message, color = colors.textPrimary) },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !loading) {
                if (loading) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.error, strokeWidth = 2.dp)
                } else {
                    Text(confirmText, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消", color = colors.textSecondary) }
        },
    )
}

/**
 * Fire-and-close form: confirming runs onConfirm and then onDismiss, so a caller that only clears
 * its state in onDismiss sees the dialog close on either button.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    ConfirmDialog(
        title = title,
        message = message,
        confirmText = confirmLabel,
        onConfirm = {
            onConfirm()
            onDismiss()
        },
        onDismiss = onDismiss,
    )
}
