/*
 * Tracks one finger across the price chart as a crosshair. The first press picks a candle index
 * and reports its price, later moves update it, and lifting, losing the pointer, an exception or
 * cancellation clears it. Candles, window bounds, realtime flag and callback are read through
 * State each time they are used, so the loop always sees current values. isTouching and touchIndex
 * are shared with the caller, and the callback gets null on reset.
 */
package top.draravik.app.ui.market

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import top.draravik.app.data.model.Candle

/**
 * 触屏十字准星手势处理
 *
 * - 每个 iteration 只处理 id 与首次按下的 pointerId 相同的 change
 * - 索引变化时给出 Haptic 反馈（TextHandleMove）
 */
internal suspend fun AwaitPointerEventScope.touchCrosshair(
    morphFromRef: State<CurveSnapshot?>,
    candlesRef: State<List<Candle>>,
    padL: Float,
    padR: Float,
    windowStartRef: State<Long>,
    windowEndRef: State<Long>,
    haptics: HapticFeedback,
    onCrosshairPriceRef: State<(Double?) -> Unit>,
    isTouching: MutableState<Boolean>,
    touchIndex: MutableIntState,
    isRealtimeRef: State<Boolean>,
) {
    // requireUnconsumed = false lets the crosshair start even when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // 形变过渡中不处理触摸
    if (morphFromRef.value != null) return
    // Only changes with this id are followed, so other fingers are ignored.
    val pointerId = down.id
    val candles = candlesRef.value
    // Returning before isTouching is set means nothing needs resetting; with no candles there is
    // no index to pick.
    if (candles.isEmpty()) return

    isTouching.value = true
    touchIndex.intValue = findNearestCandleIndex(down.position.x, candles, padL, padR, size.width.toFloat(), windowStartRef.value, windowEndRef.value)
    reportPrice(onCrosshairPriceRef, candlesRef, isRealtimeRef, touchIndex.intValue)
    down.consume()

    try {
        var event = awaitPointerEvent(PointerEventPass.Main)
        while (true) {
            // If the tracked pointer is absent from the event, the loop ends and the finally block
            // resets the crosshair.
            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
            val latest = candlesRef.value
            // A release, or candles emptied mid-gesture, ends tracking; the change is still
            // consumed first.
            if (!change.pressed || latest.isEmpty()) {
                change.consume()
                break
            }
            change.consume()
            val i = findNearestCandleIndex(change.position.x, latest, padL, padR, size.width.toFloat(), windowStartRef.value, windowEndRef.value)
            // Haptics and the price callback fire only when the nearest index changes, so movement
            // within one candle stays silent.
            if (i != touchIndex.intValue) {
                touchIndex.intValue = i
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                reportPrice(onCrosshairPriceRef, candlesRef, isRealtimeRef, i)
            }
            event = awaitPointerEvent(PointerEventPass.Main)
        }
    } finally {
        // 协程取消或异常时同样复位，避免 crosshair 残留
        resetTouch(isTouching, touchIndex, onCrosshairPriceRef)
    }
}

/** 回传 index 处的十字准星价格 */
private fun reportPrice(
    onCrosshairPriceRef: State<(Double?) -> Unit>,
    candlesRef: State<List<Candle>>,
    isRealtimeRef: State<Boolean>,
    index: Int,
) {
    onCrosshairPriceRef.value(
        crosshairValue(candlesRef.value, index, isRealtimeRef.value)
    )
}

/** 松手或当前 pointerId 的 change 消失时复位 crosshair */
private fun resetTouch(
    isTouching: MutableState<Boolean>,
    touchIndex: MutableIntState,
    onCrosshairPriceRef: State<(Double?) -> Unit>,
) {
    isTouching.value = false
    // -1 marks that no candle is selected.
    touchIndex.intValue = -1
    onCrosshairPriceRef.value(null)
}
