package top.draravik.app.ui.alerts

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import top.draravik.app.data.model.AlertRule

/** Shifts the dragged row by the current drag offset; other rows stay put. */
private class AlertsScreenDragGraphicsLayer(
    private val rule: AlertRule,
    private val draggingId: MutableState<Long?>,
    private val dragOffsetY: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    /**
     * Offsets are read in the layer block, so dragging redraws the row without recomposing it.
     * Rows not being dragged get 0f.
     */
    override fun invoke(scope: GraphicsLayerScope) {
            scope.translationY = if (draggingId.value == rule.id) dragOffsetY.floatValue else 0f
    }
}
