/*
 * Fades, slightly scales and slides content up into place as an entrance animation, with a list
 * helper that staggers start delays by index. The modifier first settles whether it may animate
 * via the ledger, seeds an Animatable, lets a LaunchedEffect drive it toward 1, and graphicsLayer
 * reads its value each frame. Under reduced motion, progress snaps to 1 with no offset.
 */
package top.draravik.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.MotionTokens
import top.draravik.app.ui.theme.rememberReducedMotion

@Composable
fun rememberEnterAnimLedger(): EnterAnimLedger = remember { EnterAnimLedger() }

fun Modifier.enterSlideFade(
    visible: Boolean = true,
    delayMs: Int = 0,
    durationMs: Int = 240,
    offsetYDp: Float = 14f,
    onceKey: Any? = null,
    ledger: EnterAnimLedger? = null,
    // Callers also name the delay delayMillis and the once-key key, or pass a list index, which
    // staggers by listEnterDelayMs and keys the ledger claim.
    index: Int? = null,
    delayMillis: Int = index?.let { listEnterDelayMs(it) } ?: delayMs,
    key: Any? = onceKey ?: index,
): Modifier = composed {
    val reduced = rememberReducedMotion()
    // With a key and a ledger, only the first claim for that key animates.
    val allowAnim = if (key != null && ledger != null) {
        // Keyed by key so recomposition keeps the first result instead of claiming again.
        remember(key) { ledger.claim(key) }
    } else {
        true
    }
    // Seeded at 1 unless animating is allowed, the content is visible and motion is not reduced,
    // so skipped items appear at once; it has no remember key, so it keeps its value when
    // parameters change.
    val progress = remember {
        Animatable(if (allowAnim && visible) (if (reduced) 1f else 0f) else 1f)
    }
    val density = LocalDensity.current
    val offsetPx = if (reduced) 0f else with(density) { offsetYDp.dp.toPx() }
    val ms = if (reduced) 0 else durationMs
    val dMs = if (reduced) 0 else delayMillis.coerceAtLeast(0)

    LaunchedEffect(visible, allowAnim, dMs, ms, reduced) {
        when {
            !visible -> progress.snapTo(0f)
            !allowAnim || reduced -> progress.snapTo(1f)
            // Keeps a finished entrance from replaying when only the delay or duration key
            // changes.
            progress.value >= 0.999f -> Unit
            else -> {
                progress.snapTo(0f)
                progress.animateTo(
                    1f,
                    tween(
                        durationMillis = ms,
                        delayMillis = dMs,
                        easing = MotionTokens.easeOut,
                    ),
                )
            }
        }
    }

    graphicsLayer {
        val t = progress.value
        alpha = t
        // Grows from 0.98 to 1; at t = 0.5 the scale is 0.99 and a 14 dp offset leaves 7 dp.
        val scale = if (reduced) 1f else 0.98f + 0.02f * t
        scaleX = scale
        scaleY = scale
        translationY = (1f - t) * offsetPx
    }
}

fun listEnterDelayMs(
    index: Int,
    stepMs: Int = 36,
    maxMs: Int = 200,
    waveSize: Int = 10,
): Int {
    // Index 3 waits 108 ms, index 6 would be 216 but caps at 200, and index 10 or later starts at
    // once.
    if (index >= waveSize) return 0
    return (index * stepMs).coerceAtMost(maxMs)
}
