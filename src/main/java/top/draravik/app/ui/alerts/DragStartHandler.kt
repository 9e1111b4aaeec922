/*
 * Starts a row drag on long press. It plays haptic feedback, marks this rule as the dragged one,
 * and resets the shared offset that the graphics layer and swap logic read.
 */
package top.draravik.app.ui.alerts

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import top.draravik.app.data.model.AlertRule

internal class DragStartHandler(
    private val haptic: HapticFeedback,
    private val rule: AlertRule,
    private val draggingId: MutableState<Long?>,
    private val dragOffsetY: MutableFloatState,
) : Function1<Offset, Unit> {
    override fun invoke(startOffset: Offset) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                draggingId.value = rule.id
                // Resetting to zero drops any leftover offset, so the row starts moving from its
                // resting place.
                dragOffsetY.floatValue = 0f
    }
}
