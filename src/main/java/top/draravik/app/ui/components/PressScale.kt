package top.draravik.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import top.draravik.app.ui.theme.MotionTokens
import top.draravik.app.ui.theme.rememberReducedMotion

/** 按压缩放的点击：按下时轻微缩小，松开回弹；disabled 时不响应也不缩放。 */
fun Modifier.pressScale(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val reduced = rememberReducedMotion()
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled && !reduced) 0.96f else 1f,
        animationSpec = MotionTokens.pressTween(),
        label = "pressScale",
    )
    // The scale is the press feedback, so no ripple is drawn.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

fun Modifier.pressScale(onClick: () -> Unit): Modifier = pressScale(enabled = true, onClick = onClick)

/** The same click for a modifier passed in as a value: pressScale(modifier, onClick). */
@JvmName("pressScaleOf")
fun pressScale(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.pressScale(onClick)
