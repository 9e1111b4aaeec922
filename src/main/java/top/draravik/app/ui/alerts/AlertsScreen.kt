/*
 * Shows a member's price alert rules in three tabs, lets the user add, edit, toggle, delete and
 * reorder them, and opens a time-window watch sheet. AlertsScreen collects the view model's state
 * flows and picks which body to show: skeleton, error, membership prompt or list. Reordering is
 * shared among the long-press drag callbacks, a per-frame auto-scroll effect and consumeSwaps,
 * which all read and write the same draggingId and dragOffsetY. A drag reorders only locally
 * through vm.moveLocal; vm.persistOrder runs once, when the drag ends or is cancelled.
 */
package top.draravik.app.ui.alerts

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AlertRule
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ConfirmDialog
import top.draravik.app.ui.components.EmptyState
import top.draravik.app.ui.components.ErrorState
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.SkeletonList
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.rememberEnterAnimLedger
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.MotionTokens
import top.draravik.app.ui.theme.monoNumberStyle
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.MoneyFmt

/**
 * The tab order here is the chip order on screen; each kind string must match AlertRule.rule_kind
 * exactly, because kindRules filters on it and selectedKind only ever takes these values or its
 * initial "price".
 */
internal val STRATEGY_TABS = listOf(
    StrategyTab("price", "金价", Icons.AutoMirrored.Filled.ShowChart),
    StrategyTab("pnl", "收益", Icons.Outlined.Paid),
    StrategyTab("pct", "涨跌", Icons.Filled.Percent),
)

/**
 * State that must survive recomposition is held in remember blocks here and passed to the helpers
 * below as lambdas, so helpers never keep stale copies of draggingId or dragOffsetY.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun AlertsScreen(onGoRecharge: () -> Unit) {
    val c = appContainer()
    val vm: AlertsViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer runs only when no AlertsViewModel exists yet for the current
            // ViewModelStoreOwner, so the repositories from c are bound once and a later
            // recomposition reuses the same instance.
            initializer { AlertsViewModel(c.alertRepo, c.subscriptionRepo, c.alertOrderStore) }
        },
    )
    val rules by vm.rules.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val memberActive by vm.memberActive.collectAsState()
    // subscription is collected only so that a change in it becomes a remember key for active and
    // forces isActive() to be asked again.
    val subscription by c.subscriptionRepo.subscription.collectAsState()
    // A user counts as active if either source says so; the result is cached until memberActive or
    // subscription changes.
    val active = remember(memberActive, subscription) { memberActive || c.subscriptionRepo.isActive() }
    val toast by vm.toast.collectAsState()
    val saving by vm.saving.collectAsState()
    val deleting by vm.deleting.collectAsState()
    val windowWatch by vm.windowWatch.collectAsState()
    val windowWatchLoading by vm.windowWatchLoading.collectAsState()
    val windowWatchSaving by vm.windowWatchSaving.collectAsState()
    // enter is not read anywhere in this function.
    val enter = rememberEnterAnimLedger()
    // 进预警 Tab 时重查一次会员态，订阅页刚更新的状态能立刻反映。
    LaunchedEffect(Unit) { vm.refreshMembership() }

    var selectedKind by remember { mutableStateOf("price") }  // 顶部 Tab 选中
    var showDialog by remember { mutableStateOf(false) }
    var showWindowWatch by remember { mutableStateOf(false) }
    var editingRule by remember { mutableStateOf<AlertRule?>(null) }  // 有值=编辑模式
    var pendingDelete by remember { mutableStateOf<AlertRule?>(null) }  // 有值=弹出删除确认
    // Non-null only while a long-press drag is in progress; the value is the dragged rule's id,
    // which doubles as its LazyColumn key.
    var draggingId by remember { mutableStateOf<Long?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // 被拖条目相对其槽位的纵向偏移（px）
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // Must equal the LazyColumn's spacedBy(10.dp), because consumeSwaps adds this gap when it
    // computes swap thresholds and when it takes back the distance of a swap.
    val spacingPx = with(density) { 10.dp.toPx() }
    // 拖动手势与自动滚动里长期存活的闭包经它读到最新选中的类型
    val currentKind by rememberUpdatedState(selectedKind)
    // 松手后把被拖条目滚回可视区用
    val dragScope = rememberCoroutineScope()

    // 消费 toast → snackbar。弹窗打开时不在这里消费，否则 snackbar 被弹窗遮挡看不见。
    LaunchedEffect(toast, showDialog, showWindowWatch) {
        // A null toast ends the effect at once; a message left unconsumed is picked up later,
        // because closing either dialog changes a key and restarts this effect.
        val msg = toast ?: return@LaunchedEffect
        if (!showDialog && !showWindowWatch) {
            // consumeToast runs only after showSnackbar returns, and showSnackbar suspends while
            // the snackbar is on screen; if a key changes first, the effect is cancelled and the
            // toast stays unconsumed for the next run.
            snackbar.showSnackbar(msg); vm.consumeToast()
        }
    }

    // 拖动中接近列表边缘就每帧自动滚，速率随贴边深度线性增加。
    LaunchedEffect(draggingId) {
        // Clearing draggingId on drag end or cancel restarts this effect with null, and that
        // return is what stops the endless loop below.
        val id = draggingId ?: return@LaunchedEffect
        // Edge zone depth; with density 2 it is 128 px, and the scroll speed reaches its cap of 18
        // px per frame only when the card reaches the zone's full depth.
        val zone = with(density) { 64.dp.toPx() }
        while (true) {
            // Suspends until the next frame, so the loop makes at most one scroll step per frame
            // instead of spinning.
            withFrameMillis { }
            // If the dragged card has scrolled out of the laid-out items this frame, nothing is
            // scrolled or swapped.
            val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id }
            if (item != null) {
                // top is where the card is drawn in viewport coordinates: its layout slot plus the
                // finger's accumulated offset.
                val top = item.offset + dragOffsetY
                val vpTop = listState.layoutInfo.viewportStartOffset
                val vpBottom = listState.layoutInfo.viewportEndOffset
                val scrollBy = when {
                    // The bottom edge is tested first, so a card tall enough to touch both zones
                    // scrolls the list downward.
                    top + item.size > vpBottom - zone -> {
                        // Example with zone 128 px: the card's bottom sits 64 px inside the bottom
                        // zone, so intrusion is 64 and the step is 64 / 128 * 18 = 9 px.
                        val intrusion = minOf(top + item.size - (vpBottom - zone), zone)
                        intrusion / zone * 18f
                    }
                    // The mirror case near the top gives a negative amount, which scrolls the list
                    // back toward its start.
                    top < vpTop + zone -> {
                        val intrusion = minOf((vpTop + zone) - top, zone)
                        -(intrusion / zone * 18f)
                    }
                    else -> 0f
                }
                // scrollBy returns the distance actually consumed, which is smaller than asked at
                // either end of the list.
                if (scrollBy != 0f) {
                    // Scrolling by +9 px moves the card's slot up by 9, so adding the consumed
                    // amount to the offset keeps the card still under the finger.
                    val before = dragOffsetY
                    // 真实消耗的滚动量计入拖动偏移，保持被拖条目相对手指的屏幕位置不变
                    dragOffsetY = before + listState.scrollBy(scrollBy)
                }
                // 滚动途中同样判断换位
                consumeSwaps(
                    kind = currentKind, vm = vm, listState = listState, spacingPx = spacingPx,
                    draggingIdProvider = { draggingId },
                    getDragOffset = { dragOffsetY }, setDragOffset = { dragOffsetY = it },
                )
            }
        }
    }

    // Rules of other kinds stay in vm.rules but never reach the list; the filtered list is
    // recomputed whenever rules or the selected tab change.
    val kindRules = remember(rules, selectedKind) { rules.filter { it.rule_kind == selectedKind } }
    val emptyTitle = when (selectedKind) {
        "pnl" -> "还没有收益预警\n点击右上角添加"
        "pct" -> "还没有涨跌幅预警\n点击右上角添加"
        else -> "还没有金价预警\n点击右上角添加"
    }
    // find returns null only if selectedKind is not one of the tab kinds, and emptyIcon then falls
    // back to the plain bell outline.
    val selectedTab = STRATEGY_TABS.find { it.kind == selectedKind }
    val emptyIcon = selectedTab?.icon ?: Icons.Outlined.NotificationsNone
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AlertsTitle() },
                actions = {
                    if (active) {
                        // The window watch button and the add button appear only for active
                        // members; non-members get a single button that goes to recharge.
                        IconButton(onClick = { showWindowWatch = true }) {
                            Icon(Icons.Filled.Schedule, contentDescription = null)
                        }
                        // editingRule is cleared before opening, so the dialog opens empty in add
                        // mode and save passes a null id.
                        TextButton(onClick = { editingRule = null; showDialog = true }) {
                            Text("+")
                        }
                    } else {
                        TextButton(onClick = onGoRecharge) {
                            Text("去开通")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Gold.current.card),
            )
        },
        snackbarHost = { TopSnackbarHost(hostState = snackbar) },
        containerColor = Gold.current.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Gold.current.bg)
                .padding(padding),
        ) {
            // 骨架 ↔ 错误 ↔ 非会员提示 ↔ 列表 之间淡入淡出切换
            val contentKey = when {
                // The skeleton and the error panel replace the list only while no rules are
                // loaded, so a reload or a failure with rules on hand keeps the list in view.
                loading && rules.isEmpty() -> "skeleton"
                error != null && rules.isEmpty() -> "error"
                // Checked after loading and error, so a non-member sees the skeleton or error
                // first and the membership prompt after that, even if rules exist.
                !active -> "member"
                else -> "content"
            }
            // Keying on the string contentKey means the fade runs only when the body kind changes,
            // not on every change to the rule list.
            AnimatedContent(
                targetState = contentKey,
                transitionSpec = {
                    fadeIn(tween(180, easing = MotionTokens.easeOut)) togetherWith
                        fadeOut(tween(180, easing = MotionTokens.easeOut))
                },
                label = "alertsBody",
            ) { key ->
                when (key) {
                    "skeleton" -> SkeletonList(modifier = Modifier.fillMaxSize(), padding = PaddingValues(10.dp))
                    "error" -> ErrorState(
                        modifier = Modifier.fillMaxSize(),
                        message = error ?: "加载失败",
                        onRetry = { vm.load() },
                    )
                    "member" -> MemberRequiredHint(onGoRecharge = onGoRecharge)
                    else -> {
                        // Column of the strategy chips and the list area below them; it is shown
                        // only in the "content" state.
                        Column(modifier = Modifier.fillMaxSize()) {
                            // 金价 / 收益 / 涨跌 策略 Tab
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Clicking a chip only changes selectedKind; the list, the
                                // empty-state text and the add dialog's kind all follow from that.
                                STRATEGY_TABS.forEach { tab ->
                                    FilterChip(
                                        selected = selectedKind == tab.kind,
                                        onClick = { selectedKind = tab.kind },
                                        label = { Text(tab.label) },
                                        leadingIcon = tab.icon?.let { icon ->
                                            { Icon(icon, contentDescription = null, Modifier.size(16.dp)) }
                                        },
                                    )
                                }
                            }
                            // 条目列表（长按拖动排序 + 接近边缘自动滚）
                            Box(Modifier.fillMaxSize()) {
                                // Keyed on emptiness alone, so moving between two non-empty tabs
                                // swaps the list with no slide animation, while moving to or from
                                // an empty tab slides.
                                AnimatedContent(
                                    targetState = kindRules.isEmpty(),
                                    transitionSpec = {
                                        fadeIn(tween(180)) + slideInVertically(tween(180, easing = MotionTokens.easeOut)) { it / 8 } togetherWith
                                            fadeOut(tween(120)) + slideOutVertically(tween(120)) { -it / 8 }
                                    },
                                    label = "alertsList",
                                ) { isEmpty ->
                                    if (isEmpty) {
                                        // Empty state for the selected kind; its button opens the
                                        // add dialog exactly like the top-bar "+" button does.
                                        Column(modifier = Modifier.fillMaxSize()) {
                                            EmptyState(
                                                icon = emptyIcon,
                                                title = emptyTitle,
                                                body = "添加预警，金价跌破/突破阈值时发出通知。",
                                                ctaLabel = "添加预警",
                                                onCta = { editingRule = null; showDialog = true },
                                                modifier = Modifier,
                                            )
                                        }
                                    } else {
                                        // listState is created outside this AnimatedContent, so
                                        // the auto-scroll loop, consumeSwaps and
                                        // settleDraggedIntoView keep reading the same state after
                                        // the list is rebuilt.
                                        LazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            state = listState,
                                            contentPadding = PaddingValues(10.dp),
                                            verticalArrangement = Arrangement.spacedBy(10.dp),
                                        ) {
                                            // Keys must be the rule ids, because the drag code
                                            // finds cards by comparing visibleItemsInfo keys with
                                            // rule ids.
                                            items(
                                                items = kindRules,
                                                key = { it.id },
                                            ) { rule ->
                                                val dragging = draggingId == rule.id
                                                // Modifier order matters: offset moves only the
                                                // drawn card, not its slot, and zIndex lifts the
                                                // dragged card above its neighbours so it is not
                                                // hidden by the cards it passes.
                                                Box(
                                                    modifier = Modifier
                                                        // 被拖条目不参与位移动画，其余条目平滑补位
                                                        .animateItem(
                                                            fadeInSpec = tween(180, easing = MotionTokens.easeOut),
                                                            fadeOutSpec = tween(180, easing = MotionTokens.easeOut),
                                                            placementSpec = if (dragging) null else tween(
                                                                MotionTokens.durationMedium, easing = MotionTokens.easeOut),
                                                        )
                                                        .offset { IntOffset(0, if (dragging) dragOffsetY.toInt() else 0) }
                                                        .then(
                                                            if (dragging) Modifier
                                                                .zIndex(1f)
                                                                .shadow(8.dp, RoundedCornerShape(14.dp))
                                                            else Modifier
                                                        )
                                                        .pointerInput(Unit) {
                                                            // 长按后才接管拖动，长按前列表照常纵向滚动
                                                            detectDragGesturesAfterLongPress(
                                                                onDragStart = {
                                                                    draggingId = rule.id
                                                                    dragOffsetY = 0f
                                                                    try { haptic.performHapticFeedback(HapticFeedbackType.LongPress) } catch (_: Exception) {}
                                                                },
                                                                onDragEnd = {
                                                                    val id = draggingId
                                                                    draggingId = null; dragOffsetY = 0f
                                                                    vm.persistOrder()
                                                                    if (id != null) settleDraggedIntoView(currentKind, vm, listState, dragScope, id)
                                                                },
                                                                onDragCancel = { draggingId = null; dragOffsetY = 0f; vm.persistOrder() },
                                                                onDrag = { change, drag ->
                                                                    // 累计纵向位移，越过相邻条目中线就换位
                                                                    change.consume()
                                                                    dragOffsetY += drag.y
                                                                    consumeSwaps(
                                                                        kind = currentKind, vm = vm, listState = listState,
                                                                        spacingPx = spacingPx,
                                                                        draggingIdProvider = { draggingId },
                                                                        getDragOffset = { dragOffsetY },
                                                                        setDragOffset = { dragOffsetY = it },
                                                                    )
                                                                },
                                                            )
                                                        },
                                                ) {
                                                    // The card is both the drag target, through the
                                                    // wrapping Box, and a click target; a tap opens the
                                                    // edit dialog pre-filled with this rule.
                                                    AlertRuleCard(
                                                        rule = rule,
                                                        onToggle = { vm.toggle(rule.id) },
                                                        // 点卡片 = 编辑已有规则（弹窗预填）
                                                        onClick = { editingRule = rule; showDialog = true },
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 时段关注弹窗 —— 从顶栏按钮打开
    if (showWindowWatch) {
        // While the sheet is open the outer snackbar effect skips the toast, so the sheet receives
        // it and must call onToastConsumed itself.
        WindowWatchSheet(
            settings = windowWatch,
            loading = windowWatchLoading,
            saving = windowWatchSaving,
            toast = toast,
            onDismiss = { showWindowWatch = false },
            onLoad = { vm.loadWindowWatch() },
            // 弹窗开着时外层不消费 toast，由弹窗自己展示并消费
            onToastConsumed = { vm.consumeToast() },
            onSave = { globalOn, hours, intervalMinutes, bank -> vm.saveWindowWatch(globalOn, hours, intervalMinutes, bank) { showWindowWatch = false } },
        )
    }

    // The add and edit dialogs are the same composable; kind comes from the current tab, so a new
    // rule gets the kind of the tab that was open.
    if (showDialog) {
        // Capturing existing makes onDelete non-null only in edit mode; deleting closes this
        // dialog first and then hands the rule to the confirmation below.
        val existing = editingRule
        AlertRuleDialog(
            rule = existing,
            kind = selectedKind,
            onDismiss = { showDialog = false },
            onSave = { req ->
                vm.save(req, editingRule?.id) { showDialog = false }
            },
            busy = saving,
            toast = toast,
            onToastConsumed = { vm.consumeToast() },
            onDelete = existing?.let { rule -> { showDialog = false; pendingDelete = rule } },
        )
    }

    // 删除确认 —— 从编辑弹窗内点删除触发
    pendingDelete?.let { rule ->
        ConfirmDialog(
            title = "删除预警",
            message = "确定删除「${BankCatalog.name(rule.bank_code)}」的这条预警规则吗？删除后不可恢复。",
            confirmText = "删除",
            loading = deleting,
            onConfirm = { vm.delete(rule.id) { pendingDelete = null } },
            onDismiss = { pendingDelete = null },
        )
    }
}

// 松手时被拖条目若已不在可视区，就滚动到它所在位置
internal fun settleDraggedIntoView(kind: String, vm: AlertsViewModel, listState: LazyListState, dragScope: CoroutineScope, id: Long) {
    // The index is taken in the same filtered list the LazyColumn shows, so it is a valid index
    // for animateScrollToItem.
    val idx = vm.rules.value.filter { it.rule_kind == kind }.indexOfFirst { it.id == id }
    // A rule that left this kind's list during the drag gives -1, and nothing is scrolled.
    if (idx < 0) return
    // A card that is at least partly visible is left where it is.
    if (listState.layoutInfo.visibleItemsInfo.any { it.key == id }) return
    // The drag gesture's own scope is ending here, so the screen-level scope runs the suspending
    // scroll animation.
    dragScope.launch { listState.animateScrollToItem(idx) }
}

/** 拖动偏移越过相邻条目的中线（含间距）就与其换位，并从偏移里扣回换过的距离；
 *  一次可连续换多位。 */
internal fun consumeSwaps(
    kind: String,
    vm: AlertsViewModel,
    listState: LazyListState,
    spacingPx: Float,
    draggingIdProvider: () -> Long?,
    getDragOffset: () -> Float,
    setDragOffset: (Float) -> Unit,
) {
    // The loop swaps as many times as the current offset allows, so one fast drag or one
    // auto-scroll step can move the card past several neighbours.
    val id = draggingIdProvider() ?: return
    while (true) {
        // Read again on every pass, so each check sees the order left by the previous moveLocal.
        val list = vm.rules.value.filter { it.rule_kind == kind }.map { it.id }
        val index = list.indexOf(id); if (index < 0) return
        // If the dragged card or the neighbour being checked is not laid out, no swap happens,
        // since their sizes are unknown.
        val item = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        when {
            getDragOffset() > 0 && index < list.lastIndex -> {
                val next = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == list[index + 1] } ?: return
                // Example with density 2: the card is 200 px, the next card 180 px and spacing 20
                // px, so the threshold is 190 + 20 = 210; an offset of 250 swaps and drops to 250
                // - (180 + 20) = 50, which is under the next threshold, so the loop stops.
                if (getDragOffset() > (item.size + next.size) / 2f + spacingPx) {
                    vm.moveLocal(kind, index, index + 1)
                    // Taking back the neighbour's height plus the gap keeps the card under the
                    // finger once its slot has moved down one place.
                    setDragOffset(getDragOffset() - (next.size + spacingPx))
                } else return
            }
            getDragOffset() < 0 && index > 0 -> {
                val prev = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == list[index - 1] } ?: return
                // Upward case, the mirror of the one above: it compares the offset's magnitude
                // against the previous card and adds the distance back after the swap.
                if (-getDragOffset() > (item.size + prev.size) / 2f + spacingPx) {
                    vm.moveLocal(kind, index, index - 1)
                    setDragOffset(getDragOffset() + (prev.size + spacingPx))
                } else return
            }
            else -> return
        }
    }
}

@Composable
internal fun AlertRuleCard(
    rule: AlertRule,
    onToggle: () -> Unit,
    onClick: () -> Unit,
) {
    // Only "low" gets the down colour and arrow; every other alert_type value is drawn as upward.
    val alertLow = rule.alert_type == "low"
    val dirColor = if (alertLow) Gold.current.down else Gold.current.up
    val dirIcon = if (alertLow) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward
    // The kind icon falls back to the price chart for "price" and for any kind not listed here.
    val kindIcon = when (rule.rule_kind) {
        "pnl" -> Icons.Outlined.Paid
        "pct" -> Icons.Filled.Percent
        "window" -> Icons.Filled.Schedule
        else -> Icons.AutoMirrored.Filled.ShowChart
    }
    // 阈值显示：涨跌百分比 / 时段高低价 / 金价或金额
    val thresholdDisplay = when (rule.rule_kind) {
        "pct" -> MoneyFmt.signedPct(rule.threshold_price)
        "window" -> {
            // A missing window_hours counts as 0: hours 4 with a low alert gives "4小时低价", while
            // null or 0 gives "时段低价".
            val h = rule.window_hours ?: 0
            val baseCn = if (alertLow) "低价" else "高价"
            if (h > 0) "${h}小时${baseCn}" else "时段$baseCn"
        }
        else -> MoneyFmt.price(rule.threshold_price)
    }
    // 整卡点击 = 编辑；左侧多行信息，右侧开关。
    GoldCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        onClick = onClick,
        elevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 第1行：银行 + 类型小标
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AccountBalance, contentDescription = null, Modifier.size(13.dp), tint = Gold.current.textSecondary)
                    Spacer(Modifier.width(4.dp))
                    Text(BankCatalog.name(rule.bank_code), color = Gold.current.textSecondary, fontSize = 12.sp, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    Icon(kindIcon, contentDescription = null, Modifier.size(12.dp), tint = Gold.current.textSecondary)
                }
                Spacer(Modifier.height(4.dp))
                // 第2行：方向 + 大数字
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(dirIcon, contentDescription = null, Modifier.size(18.dp), tint = dirColor)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        thresholdDisplay,
                        color = dirColor, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        style = monoNumberStyle,
                    )
                }
                // 实际生效阈值与设定值不同（或时段规则已算出窗口价）时补一行
                rule.effective_threshold_price?.let { effective ->
                    val showEffective = if (rule.rule_kind == "window") effective > 0.0 else effective != rule.threshold_price
                    // For window rules the extra line appears only once the computed window price
                    // is positive; for other kinds it appears when the effective value differs
                    // from the set threshold.
                    if (showEffective) {
                        Row(
                            modifier = Modifier.padding(top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Verified, contentDescription = null, Modifier.size(12.dp), tint = Gold.current.textSecondary)
                            Spacer(Modifier.width(3.dp))
                            // The label shows which meaning the value has: the window price for
                            // window rules, or the effective threshold for the rest.
                            Text(
                                if (rule.rule_kind == "window") "窗口 ${MoneyFmt.price(effective)}" else "有效 ${MoneyFmt.price(effective)}",
                                color = Gold.current.textSecondary, fontSize = 11.sp,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // 第3行：统计小标
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Notifications, contentDescription = null, Modifier.size(12.dp), tint = Gold.current.textSecondary)
                    Spacer(Modifier.width(3.dp))
                    // Stats line from the rule's own counters; both numbers are shown as given,
                    // with no formatting.
                    Text("已发 ${rule.sent_count} 次", color = Gold.current.textSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Filled.Schedule, contentDescription = null, Modifier.size(12.dp), tint = Gold.current.textSecondary)
                    Spacer(Modifier.width(3.dp))
                    Text("间隔 ${rule.min_repeat_minutes} 分", color = Gold.current.textSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
                }
            }
            // checked is bound to rule.is_active and the new value is ignored, so the switch moves
            // only when onToggle leads to a new rules emission.
            Switch(
                checked = rule.is_active, onCheckedChange = { onToggle() },
                modifier = Modifier.padding(start = 4.dp),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Gold.current.gold,
                    checkedTrackColor = Gold.current.gold.copy(alpha = 0.3f),
                    uncheckedTrackColor = Gold.current.cardAlt,
                    uncheckedThumbColor = Gold.current.textSecondary,
                ),
            )
        }
    }
}

/**
 * Fixed title text for the top bar in the theme's primary text colour.
 */
@Composable
private fun AlertsTitle() {
    Text("预警", color = Gold.current.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
}

/** 非会员：引导开通会员 */
@Composable
internal fun MemberRequiredHint(onGoRecharge: () -> Unit) {
    // Full-screen centred prompt used in place of the list whenever the user is not active.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.NotificationsOff, contentDescription = null, Modifier.size(40.dp), tint = Gold.current.textSecondary)
            Spacer(Modifier.height(12.dp))
            Text("预警功能需开通会员", color = Gold.current.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text("新用户可领取 15 天免费体验", color = Gold.current.textSecondary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            // clip comes before background and clickable so the fill and the touch ripple keep the
            // rounded shape; padding comes last, so the whole padded area is clickable.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Gold.current.gold)
                    .clickable(onClick = onGoRecharge)
                    .padding(horizontal = 24.dp, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon and label use onGold so they stay readable on the gold fill.
                    Icon(Icons.Filled.WorkspacePremium, contentDescription = null, Modifier.size(18.dp), tint = Gold.current.onGold)
                    Spacer(Modifier.width(6.dp))
                    Text("去开通", color = Gold.current.onGold, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
