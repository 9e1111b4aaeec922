package top.draravik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.Gold

/** 金色主按钮的底：可点 = 金色渐变；不可点 = 二级卡片底 + 细边框。点击由调用方挂在 modifier 上。 */
@Composable
fun GoldButtonBox(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: @Composable () -> Unit,
) {
    val colors = Gold.current
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .then(
                if (enabled) {
                    Modifier.background(Brush.horizontalGradient(listOf(colors.goldDeep, colors.gold)), shape)
                } else {
                    Modifier.background(colors.cardAlt).border(1.dp, colors.border, shape)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        label()
    }
}
