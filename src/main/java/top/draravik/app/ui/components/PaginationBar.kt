package top.draravik.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.Gold

/** 分页：上一页 / 页码 · 总数 / 下一页；到头的一侧不可点。 */
@Composable
fun PaginationBar(
    page: Int,
    maxPage: Int,
    totalText: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onPrev, enabled = page > 1) { Text("上一页") }
        Text("$page / $maxPage · $totalText", color = Gold.current.textSecondary, fontSize = 11.sp)
        TextButton(onClick = onNext, enabled = page < maxPage) { Text("下一页") }
    }
}
