package top.draravik.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.ui.theme.Gold

/**
 * 新版本提示：「立即更新」走 onUpdate，「查看详情」走 onOpen（关于页）。
 * 调用方没有单独的关闭回调，两个按钮都会清掉提示，所以点外面 / 返回键不关闭。
 */
@Composable
fun UpdateAvailableDialog(
    update: AppVersionInfo,
    onOpen: () -> Unit,
    onUpdate: () -> Unit,
) {
    val colors = Gold.current
    AlertDialog(
        onDismissRequest = {},
        containerColor = colors.card,
        shape = RoundedCornerShape(18.dp),
        title = { Text("发现新版本 ${update.versionName}", color = colors.textPrimary, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text("build ${update.versionCode}", color = colors.textSecondary, fontSize = 12.sp)
                if (update.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(update.notes, color = colors.textPrimary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate) { Text("立即更新", color = colors.gold, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = {
            TextButton(onClick = onOpen) { Text("查看详情", color = colors.textSecondary) }
        },
    )
}
