package top.draravik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.Gold

/** 通用卡片：圆角 + 卡片底色 + 细边框；浅色主题带轻阴影；传 onClick 时整卡按压点击。 */
@Composable
fun GoldCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    elevation: Dp = 1.5.dp,
    content: @Composable () -> Unit,
) {
    val colors = Gold.current
    val shape = RoundedCornerShape(14.dp)
    // Same layering as ProfileGroup: shadow outside the clip, then background, border and the
    // inner padding. The dark theme draws no shadow.
    Box(
        modifier = modifier
            .then(if (onClick != null) Modifier.pressScale(onClick) else Modifier)
            .shadow(
                elevation = if (colors.isDark) 0.dp else elevation,
                shape = shape,
                clip = false,
                ambientColor = colors.shadow,
                spotColor = colors.shadow,
            )
            .clip(shape)
            .background(colors.card)
            .border(1.dp, colors.border.copy(alpha = if (colors.isDark) 0.9f else 0.7f), shape)
            .padding(contentPadding),
    ) {
        content()
    }
}
