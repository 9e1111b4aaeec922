package top.draravik.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.MotionTokens
import top.draravik.app.ui.theme.rememberReducedMotion

/** 列表骨架屏：几张占位卡片，透明度呼吸；降低动态时静止。 */
@Composable
fun SkeletonList(modifier: Modifier = Modifier, padding: PaddingValues = PaddingValues(16.dp)) {
    val colors = Gold.current
    val alpha = if (rememberReducedMotion()) {
        0.6f
    } else {
        rememberInfiniteTransition(label = "skeleton").animateFloat(
            initialValue = 0.35f,
            targetValue = 0.8f,
            animationSpec = infiniteRepeatable(tween(900, easing = MotionTokens.easeOut), RepeatMode.Reverse),
            label = "skeletonAlpha",
        ).value
    }
    Column(
        modifier = modifier.padding(padding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(5) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(84.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.cardAlt.copy(alpha = alpha)),
            )
        }
    }
}

/** 预警列表的骨架屏，边距与规则列表一致。 */
@Composable
fun AlertsListSkeleton() {
    SkeletonList(modifier = Modifier.fillMaxSize(), padding = PaddingValues(horizontal = 16.dp, vertical = 10.dp))
}
