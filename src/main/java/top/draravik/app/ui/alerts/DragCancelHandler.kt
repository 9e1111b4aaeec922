/*
 * Finishes a drag that the detector cancelled: it folds the offset into list swaps, clears the
 * shared drag state, saves the order and settles the dragged rule.
 */
package top.draravik.app.ui.alerts

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.data.model.AlertRule

internal class DragCancelHandler(
    private val vm: AlertsViewModel,
    private val rule: AlertRule,
    private val currentKind: State<String>,
    private val listState: LazyListState,
    private val spacingPx: Float,
    private val draggingId: MutableState<Long?>,
    private val dragOffsetY: MutableFloatState,
    private val dragScope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Apply pending swaps before clearing the drag state.
        consumeSwaps(currentKind.value, vm, listState, spacingPx, { draggingId.value }, { dragOffsetY.floatValue }, { dragOffsetY.floatValue = it })
        // Reset only after consumeSwaps, because its getter lambdas read draggingId and
        // dragOffsetY live and would otherwise see null and zero.
        draggingId.value = null
        dragOffsetY.floatValue = 0f
        // Saved after the swaps are applied, so the persisted order includes them.
        vm.persistOrder()
        settleDraggedIntoView(currentKind.value, vm, listState, dragScope, rule.id)
    }
}
