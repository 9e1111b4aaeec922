/*
 * Returns a lazy-list item lambda that shows a fixed hint in the palette's secondary text colour
 * when no cards have been taken yet.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.GoldColors

private fun adminKeysTabEmptyText(
    c: GoldColors
): @Composable LazyItemScope.() -> Unit = {
    Text(
        "还没取卡。按买家购买的档位点「取 1 张」。刷新本页会清空列表，不影响库存。",
        color = c.textSecondary,
        fontSize = 12.sp,
        lineHeight = 17.sp
    )
}
