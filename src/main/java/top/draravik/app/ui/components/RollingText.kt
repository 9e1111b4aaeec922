package top.draravik.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import top.draravik.app.ui.theme.MotionTokens
import top.draravik.app.ui.theme.monoNumberStyle
import top.draravik.app.ui.theme.rememberReducedMotion
import top.draravik.app.util.MoneyFmt

/** 价格数字滚动：变化的位向上（涨）或向下（跌）滚入，格式同 MoneyFmt.price。 */
@Composable
fun RollingPriceText(
    value: Double,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    prefix: String = "",
) {
    RollingText(prefix + MoneyFmt.price(value), rememberTrend(value), Modifier, color, fontSize, fontWeight)
}

/** 带符号金额滚动（MoneyFmt.signedYuan），tag 作为前面的小标，如「今日 +¥12.30」。 */
@Composable
fun RollingSignedYuanText(
    value: Double,
    modifier: Modifier = Modifier,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    tag: String? = null,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (tag != null) Text("$tag ", color = color, fontSize = fontSize, fontWeight = fontWeight)
        RollingText(MoneyFmt.signedYuan(value), rememberTrend(value), Modifier, color, fontSize, fontWeight)
    }
}

/** Direction of the last change of value; NaN compares as Flat. */
@Composable
private fun rememberTrend(value: Double): Trend {
    val last = remember { doubleArrayOf(value) }
    return remember(value) {
        val trend = when {
            value > last[0] -> Trend.Up
            value < last[0] -> Trend.Down
            else -> Trend.Flat
        }
        last[0] = value
        trend
    }
}

@Composable
private fun RollingText(
    text: String,
    trend: Trend,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
) {
    val reduced = rememberReducedMotion()
    // One Text per character, read out (and found by tests) as the whole string.
    Row(modifier.clearAndSetSemantics { this.text = AnnotatedString(text) }) {
        text.forEachIndexed { i, ch ->
            // Keyed by place from the right, so a longer number keeps its last digits in place.
            key(text.length - i) {
                AnimatedContent(
                    targetState = ch,
                    transitionSpec = {
                        val spec = tween<IntOffset>(MotionTokens.RollDigitMs, easing = MotionTokens.easeOut)
                        when {
                            reduced || trend == Trend.Flat -> EnterTransition.None togetherWith ExitTransition.None
                            trend == Trend.Up ->
                                (slideInVertically(spec) { it } + fadeIn(tween(MotionTokens.RollDigitMs))) togetherWith
                                    (slideOutVertically(spec) { -it } + fadeOut(tween(MotionTokens.RollDigitMs)))
                            else ->
                                (slideInVertically(spec) { -it } + fadeIn(tween(MotionTokens.RollDigitMs))) togetherWith
                                    (slideOutVertically(spec) { it } + fadeOut(tween(MotionTokens.RollDigitMs)))
                        }
                    },
                    label = "rollDigit",
                ) { c ->
                    Text(c.toString(), color = color, fontSize = fontSize, fontWeight = fontWeight, style = monoNumberStyle)
                }
            }
        }
    }
}
