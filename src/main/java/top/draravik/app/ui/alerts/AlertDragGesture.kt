/*
 * Hooks one alert rule's drag handle into Compose's long-press drag detector by building four
 * handler objects over shared state. Start gets the haptic and the rule. Each move adds to
 * dragOffsetY through DragChangeHandler. End and cancel get the same view model, list state,
 * spacing and scope to finish the reorder.
 */
package top.draravik.app.ui.alerts

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.data.model.AlertRule

/**
 * Long-press-then-drag reordering, wired to a single rule's drag handle.
 */
internal suspend fun PointerInputScope.awaitAlertDragGesture(
    haptic: HapticFeedback,
    rule: AlertRule,
    draggingId: MutableState<Long?>,
    dragOffsetY: MutableFloatState,
    vm: AlertsViewModel,
    currentKind: State<String>,
    listState: LazyListState,
    spacingPx: Float,
    dragScope: CoroutineScope,
) {
    // Runs until the enclosing pointer input coroutine is cancelled, and the callbacks fire only
    // after a long press is recognised.
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartHandler(haptic, rule, draggingId, dragOffsetY),
        onDragEnd = DragEndHandler(
            vm, rule, currentKind, listState, spacingPx, draggingId, dragOffsetY, dragScope,
        ),
        onDragCancel = DragCancelHandler(
            vm, rule, currentKind, listState, spacingPx, draggingId, dragOffsetY, dragScope,
        ),
        onDrag = DragChangeHandler(dragOffsetY),
    )
}
