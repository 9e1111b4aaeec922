/*
 * Draws a price line chart with Compose and shows an icon and message instead when there is
 * nothing to plot. Candles pass through a pipeline: they are filtered (other periods) or densified
 * (realtime), placed in a time window, and given a Y range. curvePts then maps them to pixels,
 * buildSegments splits them at time gaps, and buildLinePath turns the pieces into the strokes and
 * closed fill areas. Remembered holders keep the last rendered series snapshot and Y scale. A
 * change of series key starts a 360 ms cross-fade with window and scale interpolation, and a
 * change of scale under the same key starts a 300 ms Y tween; a morph cancels any running tween.
 * One bitmap cache holds the dotted fill and its sampled high and low while the chart is still,
 * and a plain dot pattern while it moves. Touch state, trade markers snapped to candles, alert
 * lines that fade out, and a pulsing endpoint on a separate layer are drawn over the curve.
 */
package top.draravik.app.ui.market

import android.graphics.Paint
import android.graphics.PathMeasure
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import top.draravik.app.data.model.Candle
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.rememberReducedMotion
import top.draravik.app.util.MoneyFmt
import top.draravik.app.util.TimeFmt
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * The frame loop divides elapsed time by this to get progress in 0..1 before easing; it times the
 * cross-fade and the window and scale interpolation run when the series key changes.
 */
private const val MORPH_DURATION_MS = 360
/**
 * Duration of the Y-axis tween that runs when only yMin or yRange change under the same series
 * key.
 */
private const val Y_ANIM_DURATION_MS = 300

/** 价格走势图：实时周期用一小时滑动窗口，其余周期按数据首尾时间铺满；支持十字线、交易点位与提醒价虚线 */
@Composable
fun PriceChart(
    candles: List<Candle>,
    period: String,
    seriesKey: String = period,
    alertLines: List<AlertPriceLine> = emptyList(),
    markers: List<TradeMarker> = emptyList(),
    lastPrice: Double? = null,
    sessionStartMs: Long? = null,
    onCrosshairPrice: (Double?) -> Unit = {},
    extraPrice1: Double? = null,
    extraPrice2: Double? = null,
    modifier: Modifier = Modifier,
) {
    val c = Gold.current
    // Realtime mode is chosen only by the exact string "realtime"; any other period takes the
    // first-to-last-candle window set further down.
    val isRT = period == "realtime"
    // Window edges are floored to multiples of this 20-second slot. The realtime window, and the
    // display list remembered on it, can therefore change at most once per slot from the clock.
    val slotMs = 20_000L
    // Kept in state so that writes from the loop below recompose and slide the window; when that
    // loop is not running it keeps the time of first composition.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A live price counts only when it is finite and positive; NaN, infinity, zero and negative
    // values are treated as absent.
    val hasLive = lastPrice != null && lastPrice.isFinite() && lastPrice > 0.0

    // 有实时价时按时间片刷新当前时刻，推动窗口向右滑动
    LaunchedEffect(isRT, hasLive) {
        // The effect restarts whenever isRT or hasLive flips, so the loop is cancelled as soon as
        // either becomes false.
        if (!isRT || !hasLive) return@LaunchedEffect
        while (true) {
            nowMs = System.currentTimeMillis()
            // Sleeps until 50 ms past the next slot boundary. With nowMs % 20000 = 7000 the delay
            // is 13050 ms, so the next read lands just inside the new slot and the floored
            // windowEnd moves forward by one slot.
            delay(slotMs - nowMs % slotMs + 50L)
        }
    }

    // Latest candle time, recomputed only when the candles list changes; a missing or non-positive
    // result becomes 0, which the anchor check below treats as no usable time.
    val lastKlineMs =
        remember(candles) {
            candles
                .maxOfOrNull { candleTimeMs(it) }
                ?.takeIf { it > 0L } ?: 0L
        }
    // 实时周期没有实时价时锚定最新 K 线，否则锚定当前时刻
    val anchorMs = if (isRT && !hasLive && lastKlineMs > 0L) lastKlineMs else nowMs
    // Integer division floors the anchor to the slot grid: an anchor of 1,000,007,000 ms becomes
    // 1,000,000,000 ms. Both edges are vars because the non-realtime branch replaces them after
    // the empty check.
    var windowEnd = anchorMs / slotMs * slotMs
    var windowStart = windowEnd - REALTIME_WINDOW_MS

    // Reduced motion only disables the endpoint pulse; the series morph and the Y tween still run.
    val reducedMotion = rememberReducedMotion()
    // The infinite transition exists only for realtime with a live price and motion allowed.
    // Otherwise this is null and the halo layer falls back to phase 0, a fixed halo.
    val livePulse: State<Float>? =
        if (isRT && hasLive && !reducedMotion) {
            rememberInfiniteTransition(label = "liveDotPulse").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(2500, easing = LinearEasing), RepeatMode.Restart),
                label = "liveDotPulseV",
            )
        } else {
            null
        }

    // windowEnd is a key, so in realtime the list is rebuilt once per slot or when the live price
    // changes. Outside realtime nowMs is not advanced, so this key stays fixed and causes no
    // rebuilds.
    val displayCandles =
        remember(candles, isRT, windowEnd, lastPrice, hasLive, sessionStartMs) {
            if (!isRT) {
                // Other periods keep only candles with a positive value; null and non-positive
                // entries are dropped from the list entirely.
                candles.filter { (it.value ?: 0.0) > 0.0 }
            } else {
                // The raw candles, the slot-aligned end and the live price (only if it passed the
                // hasLive check) go to densifyRealtimeCandles, whose result is used as the display
                // list unchanged.
                densifyRealtimeCandles(
                    candles,
                    windowEnd,
                    if (hasLive) lastPrice else null,
                    sessionStartMs,
                )
            }
        }

    // 交易点位吸附到时间最近、同一本地日期的 K 线
    val tradeMarkers =
        remember(displayCandles, markers, isRT) {
            // Keyed on the display list, so markers are snapped again each time the realtime list
            // is rebuilt.
            snapTradeMarkers(displayCandles, markers, isRT)
        }

    // Positive prices only; they decide the empty state and set the Y range.
    val prices =
        displayCandles.mapNotNull { it.value }
            .filter { it > 0.0 }
    // Realtime also shows the empty state when there is at most one display price and fewer than
    // two source candles, so that mode never draws a lone point from a single candle.
    if (prices.isEmpty() || (isRT && prices.size < 2 && candles.size < 2)) {
        // Realtime with no price, another period with no price, and the remaining case (realtime
        // with one price) each get their own text.
        val msg =
            when {
                isRT && prices.isEmpty() -> "未开市"
                prices.isEmpty() -> "该周期暂无数据"
                else -> "暂无数据"
            }
        // The icon follows a different split from the message: every realtime empty state gets the
        // clock icon, whatever the reason.
        val emptyIcon =
            when {
                isRT -> Icons.Filled.AccessTime
                prices.isEmpty() -> Icons.Filled.Inbox
                else -> Icons.AutoMirrored.Filled.ShowChart
            }
        Box(
            modifier =
                modifier
                    .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = emptyIcon,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = c.textSecondary,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = msg,
                    color = c.textSecondary,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        // This return comes before the remember calls below, so those states leave composition
        // while the chart is empty and start fresh when data returns.
        return
    }

    // Crosshair candle index into displayCandles, -1 for none. The drawing code checks it against
    // 0 until n before each use.
    val touchIndex = remember { mutableIntStateOf(-1) }
    val isTouching = remember { mutableStateOf(false) }
    // Shared across frames: key, image, hi and lo serve the still fill; patternKey and
    // patternImage serve the dot pattern used during transitions.
    val chartDotPatternCache = remember { DotLayerCache() }
    /** 端点圆点的当前像素中心，供脉动光圈图层读取 */
    val liveDotRef = remember { LiveDotCenterRef() }
    // Eased morph progress; 1 means no series transition is running and 0 is its start.
    val seriesMorphT = remember { mutableStateOf(1f) }
    // Previous series snapshot while a morph runs, otherwise null. Its identity keys the morph
    // LaunchedEffect, so replacing it restarts the loop.
    val seriesMorphFrom = remember { mutableStateOf<CurveSnapshot?>(null) }
    // Holds the snapshot the next composition compares against; it is written during composition
    // whenever the displayed data changes.
    val renderedSeriesRef = remember { RenderedSeriesRef() }

    // For non-realtime periods, the window computed above is discarded here.
    if (!isRT) {
        // 非实时：窗口取有效 K 线的首尾时间
        windowStart = 0L
        windowEnd = 0L
        // Takes the first and the last positive candle time in list order, not the minimum and
        // maximum. If no candle has a positive time both edges stay 0, and timeToX then spaces
        // points by index.
        for (candle in displayCandles) {
            val candleMs = candleTimeMs(candle)
            if (candleMs > 0L) {
                if (windowStart == 0L) windowStart = candleMs
                windowEnd = candleMs
            }
        }
    }

    // 手势处理只创建一次，通过 rememberUpdatedState 读取最新值
    val onCrosshairPriceRef = rememberUpdatedState(onCrosshairPrice)
    val feedback = LocalHapticFeedback.current
    val displayCandlesRef = rememberUpdatedState(displayCandles)
    val windowStartRef = rememberUpdatedState(windowStart)
    val windowEndRef = rememberUpdatedState(windowEnd)
    val isRealtimeRef = rememberUpdatedState(isRT)
    // The gesture handler receives the morph snapshot through this wrapper, so it sees the current
    // value, not the one from when pointerInput started.
    val seriesMorphFromForGestureStable = rememberUpdatedState(seriesMorphFrom.value)

    // Alert prices feed the Y range, so an alert far from the market widens the axis. The alpha
    // animated just below fades the dashed lines over 300 ms as the list turns non-empty or empty.
    val alertVals = alertLines.map { it.price }
    val alertLinesAlpha by animateFloatAsState(
        targetValue = if (alertLines.isNotEmpty()) 1f else 0f,
        animationSpec = tween(300),
        label = "alertLineFade",
    )
    // 提醒线淡出期间继续绘制最后一组提醒价
    val lastAlertLines =
        remember {
            mutableStateOf(alertLines)
        }
    // Written during composition, and only with non-empty lists. An empty list therefore leaves
    // the previous lines in place for the Canvas to fade out.
    if (alertLines.isNotEmpty()) {
        lastAlertLines.value = alertLines
    }

    // Y 轴范围：显示价格、提醒价与实时价的并集，上下各留 6% 留白
    val livePriceForYAxis =
        if (isRT && lastPrice != null && lastPrice.isFinite() && lastPrice > 0.0) listOf(lastPrice) else emptyList()
    // Non-empty because of the early return, so max() and min() cannot throw. Example: prices
    // 100..110 with no alerts or live price give rawRange 10, pad 0.6, yMin 99.4, yMax 110.6 and
    // yRange 11.2.
    val pricesForRange = prices + alertVals + livePriceForYAxis
    val rawRange = (pricesForRange.max() - pricesForRange.min())
    /** 横盘时的最小范围，避免微小波动被过度放大 */
    val yRangeFloor = 0.2
    // For flat data a range below 0.2 counts as 0.2 when padding is computed, so pad is never
    // below 0.012.
    val safeRange = if (rawRange < yRangeFloor) yRangeFloor else rawRange
    val pad = safeRange * 0.06
    val yMin = pricesForRange.min() - pad
    val yMax = pricesForRange.max() + pad
    // The final floor keeps yRange at 0.2 or more, so priceToY never divides by zero, even when
    // every price is the same.
    val yRange = (yMax - yMin).coerceAtLeast(yRangeFloor)

    // 相邻点时间差超过该阈值时断线
    val maxDisplayGapMs =
        when {
            // Realtime points more than 45 s apart are drawn as separate segments; crosshairValue
            // uses the same 45 s limit for its smoothing.
            isRT -> 45_000L
            // Five-day data breaks at gaps over 45 minutes; other periods never break, since no
            // gap can exceed Long.MAX_VALUE.
            period == "5d" -> 45L * 60 * 1000
            else -> Long.MAX_VALUE
        }

    // 曲线切换到另一组数据时，从旧快照过渡到新快照
    val nextSeriesSnapshot =
        CurveSnapshot(
            key = seriesKey,
            candles = displayCandles,
            yMin = yMin,
            yRange = yRange,
            winStart = windowStart,
            winEnd = windowEnd,
            isRealtime = isRT,
            maxGapMs = maxDisplayGapMs,
        )
    // Snapshot recorded by an earlier composition, or null on the first one.
    val previousSeriesSnapshot = renderedSeriesRef.snap
    // candles is compared by reference, so a rebuilt list with equal contents still counts as a
    // change; isRealtime and maxGapMs are not compared.
    val hasDisplayChanged =
        previousSeriesSnapshot == null ||
            previousSeriesSnapshot.key != nextSeriesSnapshot.key ||
            previousSeriesSnapshot.candles !== nextSeriesSnapshot.candles ||
            previousSeriesSnapshot.yMin != nextSeriesSnapshot.yMin ||
            previousSeriesSnapshot.yRange != nextSeriesSnapshot.yRange ||
            previousSeriesSnapshot.winStart != nextSeriesSnapshot.winStart ||
            previousSeriesSnapshot.winEnd != nextSeriesSnapshot.winEnd
    if (hasDisplayChanged) {
        // A morph starts only when the series key changed and both the old and the new side have
        // at least two candles and a non-empty window. Changes to data or scale under the same key
        // only replace the snapshot.
        val shouldAnimateSeries =
            previousSeriesSnapshot != null &&
                previousSeriesSnapshot.key != nextSeriesSnapshot.key &&
                previousSeriesSnapshot.candles.size >= 2 &&
                nextSeriesSnapshot.candles.size >= 2 &&
                previousSeriesSnapshot.winEnd > previousSeriesSnapshot.winStart &&
                nextSeriesSnapshot.winEnd > nextSeriesSnapshot.winStart
        if (shouldAnimateSeries) {
            // Setting the from-snapshot changes the effect key below, which restarts the frame
            // loop at t = 0.
            seriesMorphFrom.value = previousSeriesSnapshot
            seriesMorphT.value = 0f
        }
        // Recorded after the decision, so the next composition compares against what is now on
        // screen.
        renderedSeriesRef.snap = nextSeriesSnapshot
    }

    val seriesMorphSnapshot = seriesMorphFrom.value
    // Keyed on the snapshot's identity; a newer morph cancels the running loop and starts a new
    // one.
    LaunchedEffect(seriesMorphSnapshot) {
        val snapshot = seriesMorphFrom.value ?: return@LaunchedEffect
        // The first frame time is the baseline, so progress counts from the first frame after
        // launch, not from the composition that set the snapshot.
        val start = withFrameNanos { it }
        try {
            while (true) {
                val now = withFrameNanos { it }
                // Example: 180 ms after the baseline, progress is 0.5 before easing;
                // FastOutSlowInEasing maps it to the t used for alpha and interpolation.
                val elapsedMs = (now - start) / 1_000_000f
                // The clamp makes a late frame after 360 ms finish at exactly 1 and end the loop.
                val progress = (elapsedMs / MORPH_DURATION_MS.toFloat()).coerceIn(0f, 1f)
                seriesMorphT.value = FastOutSlowInEasing.transform(progress)
                if (progress >= 1f) break
            }
        } finally {
            // 只清除仍属于本次动画的起点
            if (seriesMorphFrom.value === snapshot) {
                seriesMorphT.value = 1f
                seriesMorphFrom.value = null
            }
        }
    }

    // 同一曲线内 yMin/yRange 变化时，从旧值补间到新值
    val yScaleTargetFrom =
        remember {
            // Old Y scale that a tween starts from, null when no tween runs; its identity keys the
            // tween effect.
            mutableStateOf<YScale?>(null)
        }
    val yScaleAnimT =
        remember {
            // Eased tween progress, 1 when idle.
            mutableStateOf(1f)
        }
    // Y scale recorded by the last composition, used to detect scale changes under the same key.
    val renderedYScale = remember { RenderedYScaleRef() }
    run {
        val prevYScale = renderedYScale.snap
        // Any change of key, yMin or yRange records the new scale. Example: same key, yMin moves
        // from 99.4 to 98.0, so a tween starts at 99.4 and the Canvas eases toward 98.0.
        if (prevYScale == null || prevYScale.key != seriesKey || prevYScale.yMin != yMin || prevYScale.yRange != yRange) {
            // 仅在同一曲线且没有其他过渡进行时启动补间
            if (prevYScale != null &&
                prevYScale.key == seriesKey &&
                seriesMorphFrom.value == null &&
                yScaleTargetFrom.value == null
            ) {
                // A change that arrives while a tween is running starts no new tween; the running
                // one keeps its start and interpolates toward whatever yMin and yRange the Canvas
                // currently sees.
                yScaleTargetFrom.value = YScale(key = seriesKey, yMin = prevYScale.yMin, yRange = prevYScale.yRange)
                yScaleAnimT.value = 0f
            }
            renderedYScale.snap = YScale(key = seriesKey, yMin = yMin, yRange = yRange)
        }
    }
    // 曲线过渡期间取消 Y 轴补间
    if (seriesMorphFrom.value != null && yScaleTargetFrom.value != null) {
        // The Canvas already prefers the morph snapshot's scale; clearing here also changes the
        // tween's effect key, which ends its loop.
        yScaleTargetFrom.value = null
        yScaleAnimT.value = 1f
    }
    val yScaleAnimFrom = yScaleTargetFrom.value
    // Same frame-loop pattern as the morph, over 300 ms, with the same identity check on exit.
    LaunchedEffect(yScaleAnimFrom) {
        val snapshot = yScaleTargetFrom.value ?: return@LaunchedEffect
        val start = withFrameNanos { it }
        try {
            while (true) {
                val now = withFrameNanos { it }
                val elapsedMs = (now - start) / 1_000_000f
                val progress = (elapsedMs / Y_ANIM_DURATION_MS.toFloat()).coerceIn(0f, 1f)
                yScaleAnimT.value = FastOutSlowInEasing.transform(progress)
                if (progress >= 1f) break
            }
        } finally {
            if (yScaleTargetFrom.value === snapshot) {
                yScaleAnimT.value = 1f
                yScaleTargetFrom.value = null
            }
        }
    }

    val accent = c.gold
    val border = c.border
    val textSecondary = c.textSecondary
    // Paddings are plain pixel values used directly by the Canvas, so they do not scale with
    // screen density.
    val padL = 8f
    val padR = 8f
    val padT = 30f
    val padB = 8f

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Grid, fill, curve, endpoint, tags, markers, crosshair and alert lines are all drawn in
        // this one Canvas; the pulse halo is a separate Canvas stacked above it.
        Canvas(
            modifier =
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // 按下吸附到最近的 K 线，移动时更新；松手或手势取消时复位并回传 null
                        awaitEachGesture {
                            // Called once per gesture with State wrappers and refs, so newer
                            // values are visible without restarting pointerInput.
                            touchCrosshair(
                                seriesMorphFromForGestureStable, displayCandlesRef, padL, padR,
                                windowStartRef, windowEndRef, feedback, onCrosshairPriceRef,
                                isTouching, touchIndex, isRealtimeRef,
                            )
                        }
                    },
        ) {
            val w = size.width
            val h = size.height
            val plotW = w - padL - padR
            val plotH = h - padT - padB
            // 尺寸过小时不绘制
            if (w < 8f || h < 8f || plotW < 4f || plotH < 4f) return@Canvas
            val bottom = padT + plotH
            val n = displayCandles.size
            // These states are read inside the draw block, so each morph or tween frame redraws
            // this Canvas.
            val t = seriesMorphT.value
            val oldSnapshot = seriesMorphFrom.value
            val hasSeriesMorph = oldSnapshot != null
            val oldYScale = yScaleTargetFrom.value
            val yScaleT = yScaleAnimT.value
            // Priority: a series morph interpolates from its snapshot; if there is none, a Y tween
            // interpolates from the old scale; otherwise the target is used. Example: old yMin 90,
            // new 100, t 0.25 gives 92.5.
            val effectiveYMin = when {
                oldSnapshot != null -> oldSnapshot.yMin + (yMin - oldSnapshot.yMin) * t.toDouble()
                oldYScale != null -> oldYScale.yMin + (yMin - oldYScale.yMin) * yScaleT.toDouble()
                else -> yMin
            }
            val effectiveYRange = when {
                oldSnapshot != null -> oldSnapshot.yRange + (yRange - oldSnapshot.yRange) * t.toDouble()
                oldYScale != null -> oldYScale.yRange + (yRange - oldYScale.yRange) * yScaleT.toDouble()
                else -> yRange
            }
            val morphActive = hasSeriesMorph || oldYScale != null
            // 曲线过渡时窗口跨度按对数插值，窗口右端按线性插值
            val effectiveWindowStartForTime: Long
            val effectiveWindowEndForTime: Long
            // The span is interpolated on a log scale and the right edge linearly; the left edge
            // comes from them. Example: an old span of 1 h and a new span of 100 h give 10 h at t
            // = 0.5, the geometric mean.
            if (oldSnapshot != null) {
                // Spans are clamped to at least 1 ms, so ln never sees zero or a negative.
                val oldSpan = (oldSnapshot.winEnd - oldSnapshot.winStart).coerceAtLeast(1L).toDouble()
                val newSpan = (windowEnd - windowStart).coerceAtLeast(1L).toDouble()
                val spanLn = ln(oldSpan) + (ln(newSpan) - ln(oldSpan)) * t.toDouble()
                val spanMs = exp(spanLn)
                val endMs = oldSnapshot.winEnd + (windowEnd - oldSnapshot.winEnd) * t.toDouble()
                effectiveWindowEndForTime = endMs.toLong()
                effectiveWindowStartForTime = (endMs - spanMs).toLong()
            } else {
                effectiveWindowStartForTime = windowStart
                effectiveWindowEndForTime = windowEnd
            }
            // Cross-fade weights are t for the new series and 1 − t for the old one; without a
            // morph only the new series is drawn, at full strength.
            val aNew = if (hasSeriesMorph) t else 1f
            val aOld = if (hasSeriesMorph) (1f - t) else 0f
            val grid = border.copy(alpha = 0.35f)
            // Five grid lines a quarter of yRange apart, going down from yMax. They go through the
            // interpolated scale, so they move during a morph or tween; the outer two are thicker.
            for (i in 0 until 5) {
                val price = yMax - i * yRange / 4
                val y = priceToY(padT, plotH, effectiveYMin, effectiveYRange, price)
                val isEndLine = i == 0 || i == 4
                drawLine(
                    color = grid,
                    start = Offset(padL, y),
                    end = Offset(w - padR, y),
                    strokeWidth = if (isEndLine) 1f else 0.7f,
                    pathEffect = null,
                )
            }
            // During a morph the old snapshot's candles are mapped through the same interpolated
            // window and scale, so both curves share one coordinate system.
            val (newRaw, newRawT) =
                curvePts(
                    effectiveWindowEndForTime, effectiveWindowStartForTime, padL, plotW,
                    padT, plotH, effectiveYMin, effectiveYRange, displayCandles,
                )
            val oldRawAndT =
                oldSnapshot?.let { snapshot ->
                    curvePts(
                        effectiveWindowEndForTime, effectiveWindowStartForTime, padL, plotW,
                        padT, plotH, effectiveYMin, effectiveYRange, snapshot.candles,
                    )
                }
            val oldRaw = oldRawAndT?.first
            // Fallback extremes are set only on transition frames; the still branch leaves them
            // null, and the tags read the cache instead.
            val hiFallback: Offset?
            val loFallback: Offset?
            if (newRaw.isEmpty()) {
                hiFallback = null
                loFallback = null
            } else {
                // Segments are rebuilt each frame from the mapped points; the old series splits
                // with its own gap threshold.
                val classifiedNew = buildSegments(newRaw, newRawT, maxDisplayGapMs)
                val classifiedOld =
                    if (oldSnapshot != null && oldRawAndT != null) {
                        buildSegments(oldRawAndT.first, oldRawAndT.second, oldSnapshot.maxGapMs)
                    } else {
                        null
                    }
                // Every transition frame, morph or Y tween, takes this branch and bypasses the
                // still cache, because the curve moves each frame.
                if (morphActive) {
                    // 过渡期间：整幅点阵图按曲线下方区域裁剪，新旧曲线按透明度叠加
                    val patternKeyMorph =
                        ((w.hashCode() * 31) + h.hashCode()) * 31 + accent.hashCode()
                    // This key ignores data and scale, so the plain dot bitmap is built once per
                    // size and accent colour and reused for every transition frame.
                    if (chartDotPatternCache.patternKey != patternKeyMorph ||
                        chartDotPatternCache.patternImage == null
                    ) {
                        // Offscreen bitmap at canvas size, at least 1×1 pixel, drawn through its
                        // own CanvasDrawScope with the current density.
                        val img = ImageBitmap(max(w.toInt(), 1), max(h.toInt(), 1))
                        val cc = androidx.compose.ui.graphics.Canvas(img)
                        val scope = CanvasDrawScope()
                        scope.draw(
                            density = Density(density, fontScale),
                            layoutDirection = LayoutDirection.Ltr,
                            canvas = cc,
                            size = Size(w, h),
                        ) {
                            drawDotPattern(
                                scope = this,
                                yTop = padT,
                                yBottom = bottom,
                                plotH = plotH,
                                padL = padL,
                                w = w,
                                padR = padR,
                                accent = accent,
                                step = 16f,
                            )
                        }
                        chartDotPatternCache.patternKey = patternKeyMorph
                        chartDotPatternCache.patternImage = img
                    }
                    // Clipped to the plot's left and right edges, because curvePts does not clamp,
                    // and points timed outside the interpolated window fall beyond the plot.
                    clipRect(left = padL, top = 0f, right = w - padR, bottom = h) {
                        val patternImage = chartDotPatternCache.patternImage
                        if (patternImage != null) {
                            // The old fill is drawn first, so the new one at weight t lies on top.
                            oldSnapshot?.let { snapshot ->
                                classifiedOld?.let { segments ->
                                    drawPatternFill(
                                        scope = this,
                                        bottom = bottom,
                                        segments = segments,
                                        smooth = snapshot.isRealtime,
                                        patternImage = patternImage,
                                        alpha = aOld,
                                    )
                                }
                            }
                            drawPatternFill(
                                scope = this,
                                bottom = bottom,
                                segments = classifiedNew,
                                smooth = isRT,
                                patternImage = patternImage,
                                alpha = aNew,
                            )
                        }
                        // A 5.5 px round-capped stroke; one-point segments appear as small round
                        // dots because buildLinePath gives them a 1 px stub.
                        val strokeStyle = Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        oldSnapshot?.let { snapshot ->
                            classifiedOld?.let { segments ->
                                for (seg in segments) {
                                    val segPath = buildLinePath(seg, snapshot.isRealtime)
                                    drawPath(segPath, accent.copy(alpha = aOld), style = strokeStyle)
                                }
                            }
                        }
                        for (seg in classifiedNew) {
                            val segPath = buildLinePath(seg, isRT)
                            drawPath(segPath, accent.copy(alpha = aNew), style = strokeStyle)
                        }
                    }
                    // On transition frames the extremes are the mapped raw points with the
                    // smallest and largest y, not samples along the drawn curve.
                    hiFallback = newRaw.minByOrNull { it.y }
                    loFallback = newRaw.maxByOrNull { it.y }
                } else {
                    // 静止时：缓存曲线下方的点阵填充图，并顺带采样曲线的最高/最低点
                    val key =
                        ((((displayCandles.hashCode() * 31 + yMin.hashCode()) * 31 + yRange.hashCode()) * 31 +
                            w.hashCode()) * 31 + h.hashCode()) * 31 + accent.hashCode()
                    // The still cache key mixes the display list's hash, the scale, the canvas
                    // size and the accent colour; on a match the stored bitmap and the hi and lo
                    // stored with it are reused.
                    val cachedImage =
                        if (chartDotPatternCache.key == key && chartDotPatternCache.image != null) {
                            chartDotPatternCache.image
                        } else {
                            val img = ImageBitmap(max(w.toInt(), 1), max(h.toInt(), 1))
                            val cc = androidx.compose.ui.graphics.Canvas(img)
                            val scope = CanvasDrawScope()
                            scope.draw(
                                density = Density(density, fontScale),
                                layoutDirection = LayoutDirection.Ltr,
                                canvas = cc,
                                size = Size(w, h),
                            ) {
                                drawDotFill(
                                    scope = this,
                                    bottom = bottom,
                                    yTop = padT, plotH = plotH, padL = padL, w = w, padR = padR,
                                    accent = accent, segments = classifiedNew, smooth = isRT, step = 16f,
                                )
                            }
                            chartDotPatternCache.key = key
                            chartDotPatternCache.image = img
                            // Extremes are sampled in the same rebuild that draws the fill, so hi
                            // and lo always belong to the cached image.
                            val extremes = sampleExtremes(classifiedNew, isRT)
                            chartDotPatternCache.hi = extremes.first
                            chartDotPatternCache.lo = extremes.second
                            img
                        }
                    // A valid hover index splits the fill into a full-strength part left of the
                    // crosshair and a part at 25% alpha to its right.
                    val hoveredIdx = touchIndex.intValue
                    val hoverX: Float? =
                        if (hoveredIdx in 0 until n) {
                            candleX(
                                displayCandlesSize = n,
                                padL = padL,
                                displayCandles = displayCandles,
                                w = w,
                                padR = padR,
                                winEnd = effectiveWindowEndForTime,
                                winStart = effectiveWindowStartForTime,
                                plotW = plotW,
                                index = hoveredIdx,
                            )
                        } else {
                            null
                        }
                    if (cachedImage != null) {
                        if (hoverX == null) {
                            drawImage(cachedImage, Offset(0f, 0f))
                        } else {
                            // 十字线右侧区域调暗
                            clipRect(left = 0f, top = 0f, right = hoverX, bottom = h) {
                                drawImage(cachedImage, Offset(0f, 0f))
                            }
                            clipRect(left = hoverX, top = 0f, right = w, bottom = h) {
                                drawImage(cachedImage, Offset(0f, 0f), alpha = 0.25f)
                            }
                        }
                    }
                    // The stroke is split at the same x: full colour on the left, 35% alpha on the
                    // right.
                    for (segRaw in classifiedNew) {
                        val segPath = buildLinePath(segRaw, isRT)
                        val strokeStyle = Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                        if (hoverX == null) {
                            drawPath(path = segPath, color = accent, style = strokeStyle)
                        } else {
                            clipRect(left = 0f, top = 0f, right = hoverX, bottom = h) {
                                drawPath(path = segPath, color = accent, style = strokeStyle)
                            }
                            clipRect(left = hoverX, top = 0f, right = w, bottom = h) {
                                drawPath(path = segPath, color = accent.copy(alpha = 0.35f), style = strokeStyle)
                            }
                        }
                    }
                    hiFallback = null
                    loFallback = null
                }
            }

            // 端点圆点：静止时画在最后一个有效价格上；曲线过渡期间新旧端点按透明度叠加
            if (!hasSeriesMorph) {
                // The endpoint is the last candle with a positive value, which need not be the
                // last entry of the list.
                val lastIdx = displayCandles.indexOfLast { (it.value ?: 0.0) > 0.0 }
                if (lastIdx >= 0) {
                    val lastValue = displayCandles[lastIdx].value!!
                    val lastPiece =
                        Offset(
                            candleX(
                                displayCandlesSize = n, padL = padL, displayCandles = displayCandles,
                                w = w, padR = padR, winEnd = effectiveWindowEndForTime,
                                winStart = effectiveWindowStartForTime, plotW = plotW, index = lastIdx,
                            ),
                            priceToY(padT, plotH, effectiveYMin, effectiveYRange, lastValue),
                        )
                    // Published for the halo layer; it is set to null whenever no still endpoint
                    // is drawn, so the halo has no centre during a morph.
                    liveDotRef.center = lastPiece
                    // A white disc under a smaller accent disc leaves a 2.4 px white ring.
                    drawCircle(color = Color.White, radius = 7.2f, center = lastPiece)
                    drawCircle(color = accent, radius = 4.8f, center = lastPiece)
                } else {
                    liveDotRef.center = null
                }
            } else {
                liveDotRef.center = null
                clipRect(left = padL, top = 0f, right = w - padR, bottom = h) {
                    // During a morph each series' endpoint is its last mapped point, faded with
                    // the same weights as its curve.
                    oldRaw?.lastOrNull()?.let { oldLast ->
                        drawCircle(color = Color.White.copy(alpha = aOld), radius = 7.2f, center = oldLast)
                        drawCircle(color = accent.copy(alpha = aOld), radius = 4.8f, center = oldLast)
                    }
                    newRaw.lastOrNull()?.let { newLast ->
                        drawCircle(color = Color.White.copy(alpha = aNew), radius = 7.2f, center = newLast)
                        drawCircle(color = accent.copy(alpha = aNew), radius = 4.8f, center = newLast)
                    }
                }
            }

            // 最高/最低价标签，十字线显示时不画
            val hoveredIdxForTags = touchIndex.intValue
            // Tags are drawn only when no valid crosshair index is set and the list is not empty.
            if (hoveredIdxForTags !in 0 until n && n > 0) {
                val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                tagPaint.textSize = 26f
                tagPaint.isFakeBoldText = true
                // Still frames use the hi and lo sampled with the cache; transition frames use the
                // raw-point fallbacks.
                val newCacheHi = if (!morphActive) chartDotPatternCache.hi else hiFallback
                val newCacheLo = if (!morphActive) chartDotPatternCache.lo else loFallback
                newCacheHi?.let {
                    drawExtremeTag(
                        padT, bottom, tagPaint, accent, textSecondary, w, padR, padL, this, effectiveYMin, plotH, effectiveYRange,
                        it, true, aNew,
                    )
                }
                // The low tag is skipped when it equals the high one, as with a single-point
                // curve.
                if (newCacheLo != null && newCacheLo != newCacheHi) {
                    drawExtremeTag(
                        padT, bottom, tagPaint, accent, textSecondary, w, padR, padL, this, effectiveYMin, plotH, effectiveYRange,
                        newCacheLo, false, aNew,
                    )
                }
            }

            // 交易点位：同一根 K 线上的多笔交易向下错开排列
            if (!morphActive && tradeMarkers.isNotEmpty()) {
                // Trade markers are skipped on every transition frame, whether morph or Y tween.
                val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                markerPaint.textSize = 17f
                markerPaint.isFakeBoldText = true
                markerPaint.textAlign = Paint.Align.CENTER
                markerPaint.color = android.graphics.Color.WHITE
                for ((idx, marks) in tradeMarkers) {
                    // Indices outside the current list are skipped.
                    if (idx !in 0 until n) continue
                    val candle = displayCandles[idx]
                    val candleMs = candleTimeMs(candle)
                    // Candles timed outside the current window are skipped, so their markers are
                    // not drawn.
                    if (candleMs < effectiveWindowStartForTime || candleMs > effectiveWindowEndForTime) continue
                    val xCandle =
                        candleX(
                            displayCandlesSize = n, padL = padL, displayCandles = displayCandles,
                            w = w, padR = padR, winEnd = effectiveWindowEndForTime, winStart = effectiveWindowStartForTime,
                            plotW = plotW, index = idx,
                        )
                    // A candle with a null value skips its markers through continue in the outer
                    // loop.
                    val cy = priceToY(padT, plotH, effectiveYMin, effectiveYRange, candle.value ?: continue)
                    marks.forEachIndexed { k, tm ->
                        val isBuy = tm.side == "buy"
                        val color = if (isBuy) c.up else c.down
                        // Example: three trades on one candle at cy = 100 are drawn at 100, 126
                        // and 152, each clamped to the plot's vertical range.
                        val dotY = (cy + k * 26f).coerceIn(padT, bottom)
                        drawCircle(color, 11.5f, Offset(xCandle, dotY))
                        drawCircle(Color.White.copy(alpha = 0.45f), 11.5f, Offset(xCandle, dotY), style = Stroke(1.2f))
                        // Moving the baseline by −(descent + ascent) / 2 centres the glyph
                        // vertically on dotY.
                        drawContext.canvas.nativeCanvas.drawText(
                            if (isBuy) "B" else "S", xCandle, dotY - (markerPaint.descent() + markerPaint.ascent()) / 2f, markerPaint,
                        )
                    }
                }
            }

            // 十字线：竖线、价格圆环、时间标签与该点的交易明细
            val hoveredIdxAfter = touchIndex.intValue
            // With no valid price at the hovered index, no crosshair is drawn; the alert lines
            // below still are.
            val v = if (hoveredIdxAfter in 0 until n) crosshairValue(displayCandles, hoveredIdxAfter, isRT) else null
            // In realtime the crosshair price can differ from the candle's own value because
            // crosshairValue smooths it; the ring is drawn at the smoothed height.
            if (v != null) {
                val cx =
                    candleX(
                        displayCandlesSize = n,
                        padL = padL,
                        displayCandles = displayCandles,
                        w = w,
                        padR = padR,
                        winEnd = effectiveWindowEndForTime,
                        winStart = effectiveWindowStartForTime,
                        plotW = plotW,
                        index = hoveredIdxAfter,
                    )
                val cy = priceToY(padT, plotH, effectiveYMin, effectiveYRange, v)
                // The time label box spans 4 to 52 px from the top, and the vertical line starts
                // at 52 px so the two meet.
                val label = candleTimeLabel(displayCandles[hoveredIdxAfter], period)
                val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                labelPaint.textSize = 30f
                val tw = labelPaint.measureText(label)
                val padX = 22f
                val boxW = tw + 2 * padX
                val right = w - padR
                // When the box is wider than the plot, the upper clamp bound collapses to padL, so
                // the box sticks to the left edge.
                val boxX = (cx - boxW / 2).coerceIn(padL, (right - boxW).coerceAtLeast(padL))
                drawLine(
                    color = accent.copy(alpha = 0.55f),
                    start = Offset(cx, 52f),
                    end = Offset(cx, bottom),
                    strokeWidth = 1.5f,
                )
                val ringRadius = 6.5f
                val ringStroke = 2.2f
                drawCircle(color = Color.White, radius = ringRadius, center = Offset(cx, cy))
                drawCircle(
                    color = accent,
                    radius = ringRadius,
                    center = Offset(cx, cy),
                    style = Stroke(width = ringStroke),
                )
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.86f),
                    topLeft = Offset(boxX, 4f),
                    size = Size(boxW, 48f),
                    cornerRadius = CornerRadius(14f, 14f),
                )
                drawRoundRect(
                    color = accent.copy(alpha = 0.4f),
                    topLeft = Offset(boxX, 4f),
                    size = Size(boxW, 48f),
                    cornerRadius = CornerRadius(14f, 14f),
                    style = Stroke(width = 1.5f),
                )
                labelPaint.color = Color.White.copy(alpha = 0.88f).toArgb()
                drawContext.canvas.nativeCanvas.drawText(
                    label,
                    boxX + padX,
                    36f,
                    labelPaint,
                )

                // Trades snapped to the hovered candle are listed in a box below the time label.
                val currentMarks = tradeMarkers[hoveredIdxAfter].orEmpty()
                if (currentMarks.isNotEmpty()) {
                    val marksPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    marksPaint.textSize = 26f
                    val lines = currentMarks.map { m ->
                        val side = if (m.side == "buy") "买入" else "卖出"
                        // Whole gram amounts print without decimals (3.0 becomes "3"); others
                        // print with two (2.5 becomes "2.50").
                        val sz = if (m.quantityG % 1.0 == 0.0) m.quantityG.toLong().toString() else "%.2f".format(m.quantityG)
                        "$side ${MoneyFmt.price(m.price)} × ${sz}克" to (m.side == "buy")
                    }
                    val lpEach = 30f
                    val ypad = 10f
                    val ltw = lines.maxOf { marksPaint.measureText(it.first) }
                    val lbw = ltw + 2 * padX
                    // Example: two trades make a box of 2 × 30 + 20 = 80 px, starting 58 px from
                    // the top, just below the label box.
                    val lbh = lpEach * lines.size + ypad * 2
                    val lx = (cx - lbw / 2).coerceIn(padL, (right - lbw).coerceAtLeast(padL))
                    val ly = 58f
                    drawRoundRect(
                        color = Color.Black.copy(alpha = 0.86f),
                        topLeft = Offset(lx, ly),
                        size = Size(lbw, lbh),
                        cornerRadius = CornerRadius(14f, 14f),
                    )
                    drawRoundRect(
                        color = accent.copy(alpha = 0.4f),
                        topLeft = Offset(lx, ly),
                        size = Size(lbw, lbh),
                        cornerRadius = CornerRadius(14f, 14f),
                        style = Stroke(width = 1.5f),
                    )
                    lines.forEachIndexed { i, (text, isBuy) ->
                        val col = if (isBuy) c.up else c.down
                        marksPaint.color = col.copy(alpha = 0.95f).toArgb()
                        // Each row's baseline sits 8 px above the bottom of its 30 px slot.
                        drawContext.canvas.nativeCanvas.drawText(text, lx + padX, ly + ypad + (i + 1) * lpEach - 8f, marksPaint)
                    }
                }
            }

            // 提醒价虚线：high 用金色，其余用次要文字色；超出绘图区的不画
            val alertLinesForLegend =
                if (alertLines.isNotEmpty()) {
                    alertLines
                } else {
                    lastAlertLines.value
                }
            // During a fade-out alertLines is empty, so the last non-empty set is drawn at
            // decreasing alpha; below 1% alpha the whole section is skipped.
            if (alertLinesAlpha > 0.01f && alertLinesForLegend.isNotEmpty()) {
                val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 8f), 0f)
                val alertPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                alertPaint.textSize = 22f
                alertPaint.textAlign = Paint.Align.RIGHT
                for (line in alertLinesForLegend) {
                    // Only alertType "high" uses the accent colour; every other value uses the
                    // secondary text colour.
                    val color =
                        if (line.alertType == "high") {
                            accent.copy(alpha = 0.38f * alertLinesAlpha)
                        } else {
                            textSecondary.copy(alpha = 0.42f * alertLinesAlpha)
                        }
                    val py = priceToY(padT, plotH, effectiveYMin, effectiveYRange, line.price)
                    // Lines more than 2 px outside the plot's height are skipped with their
                    // labels. This can happen while the scale is interpolating, or when fading
                    // lines no longer count toward the Y range.
                    if (py < padT - 2f || py > bottom + 2f) continue
                    drawLine(
                        color = color,
                        start = Offset(padL, py),
                        end = Offset(w - padR, py),
                        strokeWidth = 1.2f,
                        cap = StrokeCap.Round,
                        pathEffect = dash,
                    )
                    // Labels are right-aligned 2 px inside the plot's right edge and 6 px above
                    // their line.
                    val priceLabel = "%.2f".format(line.price)
                    // Label alpha is set apart from the line colour's alpha: 55% of the fade
                    // value.
                    alertPaint.color = Color(color.red, color.green, color.blue, 0.55f * alertLinesAlpha).toArgb()
                    drawContext.canvas.nativeCanvas.drawText(
                        priceLabel,
                        w - padR - 2f,
                        py - 6f,
                        alertPaint,
                    )
                }
            }
        }

        // 实时端点的脉动光圈单独一层，动画时不触发主图重绘
        if (isRT) {
            // Only this layer reads the pulse value, so pulse frames redraw this Canvas and not
            // the main chart.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val center = liveDotRef.center
                if (center != null) {
                    // Example: at phase 0.5 the halo has a radius of 18 px and alpha 0.16; at
                    // phase 1 it reaches 26 px at alpha 0.
                    val pulse = livePulse?.value ?: 0f
                    drawCircle(
                        color = accent.copy(alpha = (1f - pulse) * 0.32f),
                        radius = 10f + pulse * 16f,
                        center = center,
                    )
                }
            }
        }
    }
}

/** 价格 → Y 坐标 */
private fun priceToY(padT: Float, plotH: Float, yMin: Double, yRange: Double, value: Double): Float {
    // Higher prices map to smaller y. Example: padT 30, plotH 200, yMin 10, yRange 5 and value
    // 12.5 give 30 + 200 × 0.5 = 130.
    return (padT + plotH * (1 - (value - yMin) / yRange)).toFloat()
}

/** Y 坐标 → 价格 */
private fun priceAtY(yMin: Double, padT: Float, plotH: Float, yRange: Double, y: Float): Double {
    // Inverse of priceToY; the extreme tags use it to turn a sampled pixel height back into the
    // price they show.
    return yMin + (1 - (y - padT) / plotH) * yRange
}

/** 时间 → X 坐标；时间无效或窗口为空时按序号比例分布 */
private fun timeToX(winEnd: Long, winStart: Long, padL: Float, plotW: Float, candleTimeMs: Long, indexFraction: Float): Float {
    // Time decides x only when it is positive and the window is not empty; otherwise the index
    // fraction spreads points evenly. Example: window 0..1000, plotW 300, padL 8 and time 250 give
    // 83.
    return padL + if (candleTimeMs > 0L && winEnd > winStart) {
        plotW * (candleTimeMs - winStart) / (winEnd - winStart)
    } else {
        plotW * indexFraction
    }
}

/**
 * Puts one candle at x through timeToX with index fraction index / (size − 1), then clamps it into
 * the plot, so off-window candles sit on the edges.
 */
private fun candleX(
    displayCandlesSize: Int,
    padL: Float,
    displayCandles: List<Candle>,
    w: Float,
    padR: Float,
    winEnd: Long,
    winStart: Long,
    plotW: Float,
    index: Int,
): Float {
    // With one candle the fraction would divide by zero, so it is placed at padL.
    if (displayCandlesSize <= 1) return padL
    return timeToX(
        winEnd, winStart, padL, plotW,
        candleTimeMs(displayCandles[index]), index.toFloat() / (displayCandlesSize - 1),
    ).coerceIn(padL, w - padR)
}

/** 有效价格点的像素坐标及对应时间 */
private fun curvePts(
    winEnd: Long,
    winStart: Long,
    padL: Float,
    plotW: Float,
    padT: Float,
    plotH: Float,
    yMin: Double,
    yRange: Double,
    candles: List<Candle>,
): Pair<List<Offset>, List<Long>> {
    // Candles with null values get no point, but the index fraction still counts them, so
    // index-spaced points keep their gaps.
    val pts = ArrayList<Offset>(candles.size)
    val times = ArrayList<Long>(candles.size)
    candles.forEachIndexed { i, candle ->
        val value = candle.value ?: return@forEachIndexed
        val fraction = if (candles.size > 1) i.toFloat() / (candles.size - 1) else 0f
        pts.add(
            Offset(
                timeToX(winEnd, winStart, padL, plotW, candleTimeMs(candle), fraction),
                priceToY(padT, plotH, yMin, yRange, value),
            ),
        )
        // times runs parallel to pts, so buildSegments can read times[i] for pts[i].
        times.add(candleTimeMs(candle))
    }
    return pts to times
}

/** 相邻点时间差超过 maxGapMs 时断开为多段 */
private fun buildSegments(pts: List<Offset>, times: List<Long>, maxGapMs: Long): List<List<Offset>> {
    // Example: times 0 s, 10 s, 20 s and 100 s with maxGapMs 45 s give two segments, split between
    // 20 s and 100 s.
    val segments = ArrayList<List<Offset>>()
    var current = ArrayList<Offset>()
    for (i in pts.indices) {
        if (current.isNotEmpty() && times[i] > 0L) {
            val prev = times[i - 1]
            // A non-positive time on either side never causes a split, and no empty segment is
            // ever added, because a split requires a non-empty current list.
            if (prev > 0L && times[i] - prev > maxGapMs) {
                segments.add(current)
                current = ArrayList()
            }
        }
        current.add(pts[i])
    }
    if (current.isNotEmpty()) {
        segments.add(current)
    }
    return segments
}

/** smooth 时用中点二次贝塞尔平滑，否则折线 */
private fun buildLinePath(pts: List<Offset>, smooth: Boolean): Path {
    val path = Path()
    // A single point becomes a 1 px horizontal stub, so a round-capped stroke and PathMeasure have
    // length to work with.
    if (pts.size == 1) {
        path.moveTo(pts[0].x, pts[0].y)
        path.lineTo(pts[0].x + 1f, pts[0].y)
        return path
    }
    // Smoothing two points would give the same straight line, so two points fall through to the
    // polyline.
    if (smooth && pts.size != 2) {
        path.moveTo(pts[0].x, pts[0].y)
        // For points A, B and C the path runs straight to midpoint(A,B), bends by a quadratic with
        // control B to midpoint(B,C), then runs straight to C; interior points act as controls, so
        // the curve does not pass through them.
        for (i in 0 until pts.size - 1) {
            val p = pts[i]
            val next = pts[i + 1]
            val midX = (p.x + next.x) / 2f
            val midY = (p.y + next.y) / 2f
            if (i == 0) {
                path.lineTo(midX, midY)
            } else {
                path.quadraticTo(p.x, p.y, midX, midY)
            }
        }
        path.lineTo(pts.last().x, pts.last().y)
        return path
    }
    path.moveTo(pts[0].x, pts[0].y)
    for (i in 1 until pts.size) {
        path.lineTo(pts[i].x, pts[i].y)
    }
    return path
}

/** 交错排列的点阵，越往下越淡 */
private fun drawDotPattern(
    scope: DrawScope,
    yTop: Float,
    yBottom: Float,
    plotH: Float,
    padL: Float,
    w: Float,
    padR: Float,
    accent: Color,
    step: Float,
) {
    // Rows start at yTop and are step pixels apart; the last row may sit exactly on yBottom.
    var row = 0
    var y = yTop
    while (y <= yBottom) {
        // Alpha falls linearly from 0.65 at the top, with a floor of 0.05. Example: 100 px down in
        // a 200 px plot gives 0.325.
        val alpha = ((1f - (y - yTop) / plotH) * 0.65f).coerceAtLeast(0.05f)
        // Odd rows are shifted by half a step, which staggers the grid.
        var x = padL + (if (row % 2 == 0) 0f else step / 2f)
        while (x <= w - padR) {
            scope.drawCircle(accent.copy(alpha = alpha), 2.4f, Offset(x, y))
            x += step
        }
        y += step
        row++
    }
}

/**
 * Closes the area below a segment: along the line path, down to bottom under the last point, back
 * under the first. It needs a non-empty segment, and buildSegments never makes an empty one.
 */
private fun segmentAreaPath(seg: List<Offset>, smooth: Boolean, bottom: Float): Path {
    val path = Path()
    path.addPath(buildLinePath(seg, smooth))
    path.lineTo(seg.last().x, bottom)
    path.lineTo(seg.first().x, bottom)
    path.close()
    return path
}

/** 在各段曲线下方区域内绘制点阵 */
private fun drawDotFill(
    scope: DrawScope,
    bottom: Float,
    yTop: Float,
    plotH: Float,
    padL: Float,
    w: Float,
    padR: Float,
    accent: Color,
    segments: List<List<Offset>>,
    smooth: Boolean,
    step: Float,
) {
    for (seg in segments) {
        val path = segmentAreaPath(seg, smooth, bottom)
        // The whole pattern is drawn into each segment's clip, so only dots under that segment
        // remain; separate segments leave the gaps between them empty.
        scope.clipPath(path) {
            drawDotPattern(scope, yTop, bottom, plotH, padL, w, padR, accent, step)
        }
    }
}

/** 用整幅点阵图按曲线下方区域裁剪绘制 */
private fun drawPatternFill(
    scope: DrawScope,
    bottom: Float,
    segments: List<List<Offset>>,
    smooth: Boolean,
    patternImage: ImageBitmap,
    alpha: Float,
) {
    // Zero alpha draws nothing, such as the old layer once t reaches 1.
    if (alpha <= 0f) return
    for (seg in segments) {
        val path = segmentAreaPath(seg, smooth, bottom)
        scope.clipPath(path) {
            scope.drawImage(patternImage, Offset.Zero, alpha = alpha)
        }
    }
}

/** 沿曲线每 2px 采样，返回（最高点, 最低点） */
private fun sampleExtremes(segments: List<List<Offset>>, smooth: Boolean): Pair<Offset?, Offset?> {
    val pos = FloatArray(2)
    var hi: Offset? = null
    var lo: Offset? = null
    for (seg in segments) {
        // Samples the path as it is stroked, including smoothing and the 1 px stub, so the tags
        // sit on the visible line.
        val measure = PathMeasure(buildLinePath(seg, smooth).asAndroidPath(), false)
        val length = measure.length
        var d = 0f
        while (d <= length) {
            measure.getPosTan(d, pos, null)
            val p = Offset(pos[0], pos[1])
            if (hi == null || p.y < hi.y) hi = p
            if (lo == null || p.y > lo.y) lo = p
            d += 2f
        }
        // The exact end is checked too, because 2 px steps can stop short of the full length.
        measure.getPosTan(length, pos, null)
        val end = Offset(pos[0], pos[1])
        if (hi == null || end.y < hi.y) hi = end
        if (lo == null || end.y > lo.y) lo = end
    }
    // hi is the point with the smallest y (top of the screen), lo the one with the largest; both
    // are null when there are no segments.
    return hi to lo
}

/** 最高/最低点的价格标签，空间不足时翻到另一侧 */
private fun drawExtremeTag(
    padT: Float,
    bottom: Float,
    paint: Paint,
    accent: Color,
    textSecondary: Color,
    w: Float,
    padR: Float,
    padL: Float,
    scope: DrawScope,
    yMin: Double,
    plotH: Float,
    yRange: Double,
    point: Offset,
    isHigh: Boolean,
    alpha: Float,
) {
    val x = point.x
    // The marker dot uses the clamped y, while the price text is read from the unclamped point.
    val y = point.y.coerceIn(padT, bottom)
    val text = MoneyFmt.price(priceAtY(yMin, padT, plotH, yRange, point.y))
    val color = if (isHigh) accent else textSecondary
    paint.color = color.copy(alpha = (if (isHigh) 1f else 0.95f) * alpha).toArgb()
    val boxW = paint.measureText(text) + 2 * 10f
    val boxX = (x - boxW / 2f).coerceIn(padL, (w - padR - boxW).coerceAtLeast(padL))
    // Example: high point at y 40 with padT 30 puts the box at −4, above the plot, so it flips
    // below to 52; a box that would pass bottom flips above.
    var boxY = if (isHigh) y - 32f - 12f else y + 12f
    if (boxY < padT) boxY = y + 12f
    if (boxY + 32f > bottom) boxY = y - 32f - 12f
    // Final clamp; if the plot is shorter than 32 px, the range collapses to padT.
    boxY = boxY.coerceIn(padT, (bottom - 32f).coerceAtLeast(padT))
    scope.drawRoundRect(
        color = Color.Black.copy(alpha = alpha * 0.72f),
        topLeft = Offset(boxX, boxY),
        size = Size(boxW, 32f),
        cornerRadius = CornerRadius(8f, 8f),
    )
    scope.drawRoundRect(
        color = color.copy(alpha = alpha * 0.35f),
        topLeft = Offset(boxX, boxY),
        size = Size(boxW, 32f),
        cornerRadius = CornerRadius(8f, 8f),
        style = Stroke(1.2f),
    )
    scope.drawCircle(color.copy(alpha = alpha), 5f, Offset(x, y))
    scope.drawCircle(Color.White.copy(alpha = alpha), 2.2f, Offset(x, y))
    // The text baseline sits 10 px above the box's bottom edge.
    scope.drawContext.canvas.nativeCanvas.drawText(text, boxX + 10f, boxY + 32f - 8f - 2f, paint)
}

/**
 * Compares year and day of year with Calendar.getInstance, which uses the default time zone; a
 * non-positive time never matches.
 */
private fun sameLocalDay(aMs: Long, bMs: Long): Boolean {
    if (aMs <= 0L || bMs <= 0L) return false
    val a = Calendar.getInstance()
    a.timeInMillis = aMs
    val b = Calendar.getInstance()
    b.timeInMillis = bMs
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

/** 把每笔交易归到时间最近、同一本地日期的 K 线序号上；实时周期限制在 90 秒以内 */
private fun snapTradeMarkers(
    candles: List<Candle>,
    markers: List<TradeMarker>,
    isRealtime: Boolean,
): Map<Int, List<TradeMarker>> {
    // Returns an empty map when there are no candles or no markers; otherwise keys are candle
    // indices in the order they are first used.
    if (candles.isEmpty() || markers.isEmpty()) return emptyMap()
    val times = candles.map { candleOrigTimeMs(it) }
    val result = LinkedHashMap<Int, MutableList<TradeMarker>>()
    // Realtime snaps only within 90 s; other periods allow any distance, but the same-day check
    // still applies.
    val maxDist = if (isRealtime) 90_000L else Long.MAX_VALUE
    for (marker in markers) {
        if (marker.timeMs <= 0L) continue
        var bestIdx = -1
        var bestDist = Long.MAX_VALUE
        for (i in times.indices) {
            val candleMs = times[i]
            if (candleMs > 0L) {
                val dist = abs(candleMs - marker.timeMs)
                // The strict comparison keeps the earliest index when two candles are equally
                // close.
                if (dist < bestDist) {
                    bestIdx = i
                    bestDist = dist
                }
            }
        }
        // Example: candles at 0 s and 20 s and a trade at 12 s give distances 12 s and 8 s, so the
        // trade goes to index 1, if the two fall on the same local day.
        if (bestIdx >= 0 && bestDist <= maxDist && sameLocalDay(times[bestIdx], marker.timeMs)) {
            result.getOrPut(bestIdx) { ArrayList() }.add(marker)
        }
    }
    return result
}

private fun candleOrigTimeMs(c: Candle): Long {
    // Uses origTimeMs when positive; otherwise falls back to the time used for drawing.
    return if (c.origTimeMs > 0L) c.origTimeMs else candleTimeMs(c)
}

/** 触摸点横坐标对应的最近 K 线序号 */
internal fun findNearestCandleIndex(
    touchX: Float,
    candles: List<Candle>,
    padL: Float,
    padR: Float,
    canvasW: Float,
    windowStart: Long,
    windowEnd: Long,
): Int {
    // Mirrors candleX's mapping but clamps the time fraction to 0..1. Example: window 0..1000,
    // padL 8, plotW 300 and candles at 0, 500 and 1000 give x 8, 158 and 308; a touch at 200 picks
    // index 1.
    val n = candles.size
    if (n <= 1) return 0
    val plotW = canvasW - padL - padR
    // Returns 0 for a list of zero or one candles, or when the plot has no width.
    if (plotW <= 0f) return 0
    // The span is at least 1 ms, so an empty window does not divide by zero.
    val span = (windowEnd - windowStart).coerceAtLeast(1L)
    var bestIdx = 0
    var bestDist = Float.MAX_VALUE
    for (i in 0 until n) {
        val candleMs = candleTimeMs(candles[i])
        val x =
            if (candleMs > 0L) {
                ((candleMs - windowStart).toFloat() / span).coerceIn(0f, 1f) * plotW
            } else {
                i * plotW / (n - 1)
            }
        val dist = abs(x + padL - touchX)
        if (dist < bestDist) {
            bestIdx = i
            bestDist = dist
        }
    }
    return bestIdx
}

/** 十字线价格；实时周期在前后相邻点都连续时做 1-6-1 加权平滑 */
internal fun crosshairValue(candles: List<Candle>, idx: Int, isRealtime: Boolean): Double? {
    // Local helper that returns a neighbour's value only when it exists and is positive.
    fun valueAt(i: Int): Double? = candles.getOrNull(i)?.value?.takeIf { it > 0.0 }

    val value = candles.getOrNull(idx)?.value?.takeIf { it > 0.0 } ?: return null
    // Returns null when the hovered value is null or not positive; outside realtime the value is
    // returned unchanged.
    if (!isRealtime) return value
    val hasPrev =
        idx > 0 && valueAt(idx - 1) != null &&
            candleTimeMs(candles[idx]) - candleTimeMs(candles[idx - 1]) <= 45_000L
    // Both neighbours must have valid values and lie within 45 s of the hovered candle, the same
    // limit that breaks realtime segments.
    val hasNext =
        idx < candles.size - 1 && valueAt(idx + 1) != null &&
            candleTimeMs(candles[idx + 1]) - candleTimeMs(candles[idx]) <= 45_000L
    if (hasPrev && hasNext) {
        // Weights 1, 6 and 1 over 8. Example: neighbours 100 and 108 around 100 give (100 + 600 +
        // 108) / 8 = 101.
        return (valueAt(idx - 1)!! + value * 6.0 + valueAt(idx + 1)!!) / 8.0
    }
    return value
}

/** 十字线时间标签：实时为月日时分秒，五日为月日时分，其余为月日 */
private fun candleTimeLabel(c: Candle, period: String): String {
    // A positive candle time is formatted by period; otherwise the raw time field is used.
    val candleMs = candleTimeMs(c)
    if (candleMs > 0L) {
        return when (period) {
            "realtime" -> TimeFmt.mdhms(candleMs)
            "5d" -> TimeFmt.mdhm(candleMs)
            else -> {
                val ymd = TimeFmt.ymd(candleMs)
                // Other periods keep characters 5 through 9 of TimeFmt.ymd when its result has at
                // least 10 characters; shorter results are shown whole.
                if (ymd.length >= 10) ymd.substring(5, 10) else ymd
            }
        }
    }
    // A missing, non-primitive, non-string or blank time is shown as "--".
    val time = c.time ?: return "--"
    val primitive = time as? JsonPrimitive ?: return "--"
    if (!primitive.isString) return "--"
    val s = primitive.contentOrNull?.trim().orEmpty()
    if (s.isEmpty()) return "--"
    // Counts as date-shaped only with at least 10 characters and '-' at positions 4 and 7;
    // realtime then drops the first 5 characters, 5d keeps two fixed slices, and other periods
    // keep characters 5 through 9. Strings that are not date-shaped or too short are shown
    // unchanged.
    val isDate = s.length >= 10 && s[4] == '-' && s[7] == '-'
    return when (period) {
        "realtime" -> if (s.length >= 19 && isDate) s.substring(5) else s
        "5d" -> if (s.length >= 16 && isDate) s.substring(5, 10) + " " + s.substring(11, 16) else s
        else -> if (isDate) s.substring(5, 10) else s
    }
}
