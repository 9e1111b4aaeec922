/*
 * Holds shared animation timings, easing and spring presets for Compose UI, along with a
 * composable that reads the system animation scales to detect reduced motion. Every tween builder
 * here uses FastOutSlowInEasing and takes its duration from the constants above it. The spring
 * builders differ only in damping and stiffness. rememberReducedMotion caches its answer per
 * Context, so a settings change is seen only after the Context changes.
 */
package top.draravik.app.ui.theme

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** 动效时间常量（ms）。 */
object MotionTokens {
    const val PressMs = 120          // 按压
    const val EnterMs = 240          // 入场（减速）
    const val CrossfadeMs = 180      // 交叉渐变
    const val DialogMs = 220         // 弹层 open/close
    const val BannerInMs = 160       // banner 入场
    const val BannerOutMs = 120      // banner 退场（更快）
    const val TabCrossfadeMs = 140   // tab 交叉渐变
    const val LivePulseMs = 2500     // 实时呼吸
    const val RollDigitMs = 180      // 数字滚动
    /**
     * Aliases EnterMs, so editing EnterMs also changes this medium duration (240 ms now).
     */
    const val durationMedium = EnterMs // 列表换位等中等时长
    const val SwipeFlingVelocity = 0.11f // 左右滑切 tab 的 fling 速度阈值

    val easeOut: Easing = FastOutSlowInEasing

    /** K 线刷新节奏（ms）。 */
    const val ChartClockMs = 5000L

    fun pressTween() = tween<Float>(PressMs, easing = easeOut)
    /**
     * The delay is added before the 240 ms run, so delayMs = 60 finishes at 300 ms.
     */
    fun enterTween(delayMs: Int = 0) = tween<Float>(EnterMs, delayMillis = delayMs, easing = easeOut)
    fun crossfadeTween() = tween<Float>(CrossfadeMs, easing = easeOut)
    // 面板入场 scale：轻微回弹。
    fun dialogSpring() = spring<Float>(dampingRatio = 0.72f, stiffness = 480f)
    // 面板入场 alpha 用 NoBouncy——alpha 不能 overshoot。
    fun dialogAlphaSpring() = spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 600f)
    /**
     * A damping ratio of 0.85 is below 1, so a small overshoot is still possible.
     */
    fun settleSpring() = spring<Float>(dampingRatio = 0.85f, stiffness = 400f)
}

/** 系统无障碍「减弱动态效果」信号：动画时长缩放=0 或 过渡动画缩放=0 即为降低动态。
 *  任一即认为用户要降低动画，UI 入场/切换退化为瞬切；读取失败时按未降低处理。 */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    // Keyed on the Context, so the settings are read once per Context rather than on every
    // recomposition.
    return remember(ctx) {
        try {
            // The 1f default makes a missing setting count as normal speed.
            val duration = Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
            val transition = Settings.Global.getFloat(ctx.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE, 1f)
            // Only an exact zero counts, so a scale of 0.5 still animates.
            duration == 0f || transition == 0f
        } catch (_: Throwable) {
            false
        }
    }
}
