/*
 * Ends a row drag. It runs consumeSwaps one last time with lambdas over the shared drag state,
 * clears that state, calls vm.persistOrder, then scrolls the dropped rule back into view with
 * settleDraggedIntoView.
 */
package top.draravik.app.ui.alerts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.data.model.AlertRule

internal class DragEndHandler(
    private val vm: AlertsViewModel,
    private val rule: AlertRule,
    private val currentKind: State<String>,
    private val listState: LazyListState,
    private val spacingPx: Float,
    private val draggingId: MutableState<Long?>,
    private val dragOffsetY: MutableFloatState,
    private val dragScope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
            // Perform any remaining swap, then drop
            consumeSwaps(
                currentKind.value, vm, listState,
                spacingPx, { draggingId.value }, { dragOffsetY.floatValue }, { dragOffsetY.floatValue = it },
            )
            // The reset must follow consumeSwaps, because that final pass still reads the drag id
            // and offset through the lambdas.
            draggingId.value = null
            dragOffsetY.floatValue = 0f
            vm.persistOrder()
            // Bring the dropped item back into view.
            settleDraggedIntoView(currentKind.value, vm, listState, dragScope, rule.id)
    }
}
