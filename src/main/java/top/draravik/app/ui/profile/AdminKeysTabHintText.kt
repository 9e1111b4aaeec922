package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.GoldColors

// Explains how grabbed keys are held back before being handed out again.
internal class AdminKeysTabHintText(private val c: GoldColors) {
    @Composable
    fun LazyItemScope.invoke() {
        // Fixed copy: the 7-day hold it states is not read from any data, so update it by hand.
        Text(
            text = "取卡后预占 7 天，避免同一张再卖给下一位；买家激活后消失，满 7 天未激活自动回到可发。",
            color = c.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
}
