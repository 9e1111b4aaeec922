/*
 * Renders one alert rule card in a lazy list and lets the user reorder it by dragging after a long
 * press. The drag state sits in the shared draggingId and dragOffsetY holders, so every item can
 * tell which card is lifted. The lifted card follows the finger through its offset, and the other
 * cards animate into their new slots. Once the offset passes half a card step, the view model's
 * moveLocal swaps the rule with its neighbour within the current kind, and the offset is shifted
 * back by one step.
 */
package top.draravik.app.ui.alerts

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AlertRule
import top.draravik.app.ui.components.EnterAnimLedger
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.components.listEnterDelayMs

@Composable
internal fun LazyItemScope.AlertRuleItem(
    rules: List<AlertRule>,
    index: Int,
    haptic: HapticFeedback,
    currentKind: State<String>,
    vm: AlertsViewModel,
    listState: LazyListState,
    spacingPx: Float,
    dragScope: CoroutineScope,
    enterLedger: EnterAnimLedger,
    draggingId: MutableState<Long?>,
    dragOffsetY: MutableFloatState,
    editingRule: MutableState<AlertRule?>,
    showDialog: MutableState<Boolean>
) {
    // index must be within rules. The rule's id keys the gesture detector and the lookup of the
    // item's layout.
    val rule = rules[index]
    Box(
        Modifier
            .then(
                if (draggingId.value != null && draggingId.value != rule.id) {
                    // Only the cards that are not being dragged slide into their new slots
                    Modifier.animateItem(fadeInSpec = null, placementSpec = tween(160), fadeOutSpec = null)
                } else {
                    Modifier
                }
            )
            .zIndex(if (draggingId.value == rule.id) 1f else 0f)
            .graphicsLayer {
                // The offset is applied in the graphics layer, so the lifted card moves without a
                // new layout pass.
                translationY = if (draggingId.value == rule.id) dragOffsetY.floatValue else 0f
            }
            .pointerInput(rule.id) {
                // Long press starts reordering the card by dragging
                detectDragGesturesAfterLongPress(
                    onDragStart = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        draggingId.value = rule.id
                        dragOffsetY.floatValue = 0f
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffsetY.floatValue += dragAmount.y
                        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == rule.id }
                        if (info != null) {
                            // Distance between the tops of neighbouring items. For example, a
                            // 120px card with 16px spacing gives a step of 136.
                            val step = info.size + spacingPx
                            val offset = dragOffsetY.floatValue
                            // The position is read again from the view model on each event,
                            // because earlier swaps in the same drag have already moved the rule.
                            val kindRules = vm.rules.value.filter { it.rule_kind == currentKind.value }
                            // at counts only rules of the current kind, which matches the index
                            // space moveLocal receives.
                            val at = kindRules.indexOfFirst { it.id == rule.id }
                            // At either end of the list no move is possible, so the offset stays.
                            if (offset > step / 2f && at < kindRules.lastIndex) {
                                vm.moveLocal(currentKind.value, at, at + 1)
                                // With a step of 136 and an offset of 80, the offset passes 68, so
                                // the rule moves down and the offset becomes -56. The card then
                                // stays under the finger relative to its new slot.
                                dragOffsetY.floatValue = offset - step
                            } else if (offset < -step / 2f && at > 0) {
                                vm.moveLocal(currentKind.value, at, at - 1)
                                dragOffsetY.floatValue = offset + step
                            }
                            // Scroll the list when the dragged card reaches an edge of the viewport
                            val top = info.offset + dragOffsetY.floatValue
                            // top already includes any step shift made above, so the check uses
                            // the card's drawn position.
                            val bottom = top + info.size
                            val layout = listState.layoutInfo
                            if (top < layout.viewportStartOffset || bottom > layout.viewportEndOffset) {
                                // scrollBy suspends, so it runs in dragScope. A scroll by the
                                // finger's delta is launched for each event while the card stays
                                // past an edge.
                                dragScope.launch { listState.scrollBy(dragAmount.y) }
                            }
                        }
                    },
                    onDragEnd = {
                        draggingId.value = null
                        dragOffsetY.floatValue = 0f
                    },
                    onDragCancel = {
                        draggingId.value = null
                        dragOffsetY.floatValue = 0f
                    }
                )
            }
            .enterSlideFade(
                delayMs = listEnterDelayMs(index),
                key = rule.id,
                ledger = enterLedger
            )
    ) {
        AlertRuleCard(
            rule,
            { vm.toggle(rule.id) },
            {
                // The rule to edit is set before the dialog flag is raised.
                editingRule.value = rule
                showDialog.value = true
            }
        )
    }
}
