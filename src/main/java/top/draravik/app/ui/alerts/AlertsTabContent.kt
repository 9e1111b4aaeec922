/*
 * Chooses what the alerts tab body shows from a state string: a loading skeleton, an error panel
 * whose retry calls vm.load(), a membership hint that leads to recharge, or else the strategy tabs
 * above the rule list. The tab row and the list both read STRATEGY_TABS. The selected kind maps to
 * a tab index, and a tapped index maps back to a kind through onSelectKind. Drag state
 * (draggingId, dragOffsetY) and edit-dialog state belong to the caller and are passed unchanged to
 * every AlertRuleItem, so all rows share them.
 */
package top.draravik.app.ui.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.data.model.AlertRule
import top.draravik.app.ui.components.AlertsListSkeleton
import top.draravik.app.ui.components.EmptyState
import top.draravik.app.ui.components.EnterAnimLedger
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.SegmentTabs
import top.draravik.app.ui.components.enterSlideFade

/** 按状态显示骨架屏、错误重试、会员提示或策略规则列表 */
@Composable
internal fun AlertsTabContent(
    targetState: String,
    vm: AlertsViewModel,
    error: String?,
    selectedKind: String,
    filtered: List<AlertRule>,
    emptyHint: String,
    emptyIcon: ImageVector,
    listState: LazyListState,
    haptic: HapticFeedback,
    draggingId: MutableState<Long?>,
    dragOffsetY: MutableFloatState,
    spacingPx: Float,
    dragScope: CoroutineScope,
    currentKind: State<String>,
    enterLedger: EnterAnimLedger,
    onSelectKind: (String) -> Unit,
    editingRule: MutableState<AlertRule?>,
    showDialog: MutableState<Boolean>,
    onGoRecharge: () -> Unit,
) {
    // Any targetState other than the three named strings falls through to the list branch. The
    // "error" branch asserts that error is non-null, so the caller must set error before passing
    // "error".
    when (targetState) {
        "skeleton" -> AlertsListSkeleton()
        "error" -> ErrorRetry(error = error!!, onRetry = { vm.load() })
        "member" -> MemberRequiredHint(onGoRecharge = onGoRecharge)
        else -> {
            // indexOfFirst returns -1 when no tab matches selectedKind, and coerceAtLeast(0) turns
            // that into 0, so an unknown kind highlights the first tab instead of none.
            val tabIndex = STRATEGY_TABS.indexOfFirst { tab -> tab.kind == selectedKind }.coerceAtLeast(0)
            Column(Modifier.fillMaxSize()) {
                // onSelected gets an index and turns it back into a kind through STRATEGY_TABS, so
                // titles, icons and kinds must all follow the same list order.
                SegmentTabs(
                    titles = STRATEGY_TABS.map { it.label },
                    selectedIndex = tabIndex,
                    onSelected = { onSelectKind(STRATEGY_TABS[it].kind) },
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .enterSlideFade(delayMs = 0),
                    icons = STRATEGY_TABS.map { it.icon },
                    fontSize = 12.sp,
                )
                if (filtered.isEmpty()) {
                    // The empty state starts its enter animation 80 ms after the tabs, which use
                    // delay 0, so the two appear staggered.
                    Box(Modifier.fillMaxSize().enterSlideFade(delayMs = 80), contentAlignment = Alignment.TopStart) {
                        EmptyState(emptyHint, icon = emptyIcon)
                    }
                } else {
                    LazyColumn(
                        // 裁剪越出列表边界的内容
                        modifier = Modifier.fillMaxSize().clipToBounds(),
                        state    = listState,
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        // 拖动卡片时冻结整个列表的纵向滚动
                        userScrollEnabled = draggingId.value == null,
                    ) {
                        // Rows are keyed by rule id, so each row keeps its composition state when
                        // rules reorder. The ids must be unique within filtered, because
                        // LazyColumn rejects duplicate keys. Each item gets the whole filtered
                        // list and its index, not its own rule.
                        itemsIndexed(filtered, key = { _, r -> r.id }) { index, _ ->
                            AlertRuleItem(
                                rules = filtered,
                                index = index,
                                haptic = haptic,
                                currentKind = currentKind,
                                vm = vm,
                                listState = listState,
                                spacingPx = spacingPx,
                                dragScope = dragScope,
                                enterLedger = enterLedger,
                                draggingId = draggingId,
                                dragOffsetY = dragOffsetY,
                                editingRule = editingRule,
                                showDialog = showDialog,
                            )
                        }
                    }
                }
            }
        }
    }
}
