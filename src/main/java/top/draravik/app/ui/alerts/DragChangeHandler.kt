/*
 * Adds each vertical drag delta to the shared offset and ignores horizontal movement.
 */
package top.draravik.app.ui.alerts

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragChangeHandler(private val dragOffsetY: MutableFloatState) :
    (PointerInputChange, Offset) -> Unit {
    // Accumulate vertical drag distance.
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming marks the event as handled, so other pointer handlers do not also react to it.
        change.consume()
        dragOffsetY.floatValue += offset.y
    }
}
