/*
 * Renders the gold market screen for one selected bank. MarketScreen collects a view model's state
 * flows: prices, selected bank, period, candles, alert lines, markers, holdings, membership and
 * error. It passes them down to the top bar, the selected-bank card, the period tabs and the price
 * chart. User actions return through the view model (selectBank, selectPeriod, load) or, for the
 * alert-line switch, through a token-store preference that the screen also observes. Two values
 * are derived locally: the tick colour, from comparing each live price with the previous one, and
 * the card's profit figure, which computeLivePnl recomputes from holdings and live quotes.
 */
package top.draravik.app.ui.market

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.Holding
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ErrorState
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.RollingPriceText
import top.draravik.app.ui.components.RollingSignedYuanText
import top.draravik.app.ui.components.SegmentTabs
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.ui.theme.rememberReducedMotion
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.TimeFmt

/**
 * Plain accessors over a MutableState; each reads or writes value with no further logic.
 */
private fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getDoubleState(state: MutableState<Double>): Double = state.value

// Without a subscription only a hint is shown; otherwise the saved alert-line preference is toggled.
internal fun onAlertLineClick(
    hasSubscription: Boolean,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    container: AppContainer,
    showAlertLines: State<Boolean>
) {
    // Without a subscription nothing is saved, so the preference and the chart's alert lines stay
    // as they are.
    if (!hasSubscription) {
        // showSnackbar suspends until the message is dismissed, so it has to run inside the given
        // scope.
        scope.launch { snackbarHostState.showSnackbar("还没有订阅，需要订阅才能查看提醒线") }
    } else {
        scope.launch {
            // Writes the negation of the value observed now. The switch only changes on screen
            // once the preference flow emits the saved value back into showAlertLines.
            container.tokenStore.saveShowAlertLines(!showAlertLines.value)
        }
    }
}

/**
 * Centers a clock icon above a secondary-coloured title inside whatever size the caller's modifier
 * gives; MarketScreen passes fillMaxSize so it fills the chart area.
 */
@Composable private fun MarketClosedHint(modifier: Modifier = Modifier) { val colors = Gold.current; Box(modifier, contentAlignment = Alignment.Center) { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Icon(Icons.Filled.AccessTime, null, tint = colors.textSecondary, modifier = Modifier.size(40.dp)); Spacer(Modifier.height(10.dp)); Text("未开市", style = MaterialTheme.typography.titleLarge, color = colors.textSecondary, fontWeight = FontWeight.Medium) } } }

/**
 * 行情页：顶栏（更新时间、提醒线开关或订阅入口）、选中银行卡片（实时价、状态、持仓收益）、
 * 周期切换与走势图。onOpenMembership 打开会员页，onOpenHoldings 打开持仓页。
 */
@Composable
fun MarketScreen(onOpenMembership: () -> Unit = {}, onOpenHoldings: () -> Unit = {}) {
    val c = Gold.current
    val container = appContainer()
    // The factory's initializer only runs when the owner has no MarketViewModel yet, so the
    // repositories from the container are wired in once per owner.
    val vm: MarketViewModel = viewModel(factory = viewModelFactory {
        initializer {
            MarketViewModel(container.priceRepo, container.subscriptionRepo, container.alertRepo, container.holdingRepo, container.tokenStore)
        }
    })
    // Each collectAsState turns a view-model flow into state, so any emission recomposes the parts
    // of the screen that read it.
    val prices by vm.prices.collectAsState()
    val selected by vm.selected.collectAsState()
    val updatedAt by vm.updatedAt.collectAsState()
    val live by vm.live.collectAsState()
    val period by vm.period.collectAsState()
    val candles by vm.candles.collectAsState()
    val chartLoading by vm.chartLoading.collectAsState()
    val alertLines by vm.alertLines.collectAsState()
    val markers by vm.markers.collectAsState()
    val holdings by vm.holdings.collectAsState()
    val monitored by vm.memberActive.collectAsState()
    val error by vm.error.collectAsState()
    val toast by vm.toast.collectAsState()
    // Kept as a State object rather than a delegated value so the click handler can read its
    // current value at tap time; it reads false until the store's first emission, which hides
    // alert lines at start.
    val showAlertLines = container.tokenStore.showAlertLinesFlow.collectAsState(initial = false)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Chooses between today's and the total profit figure; it is local to this composition, starts
    // at true and is not saved anywhere.
    var showDailyPnl by remember { mutableStateOf(true) }
    // Set by the chart's crosshair callback; while non-null it replaces the live price shown on
    // the card, and the chart sets it back through the same callback.
    var crosshairPrice by remember { mutableStateOf<Double?>(null) }

    // 进入时开始实时行情，离开时释放
    DisposableEffect(vm) {
        // Keyed on vm, so the feed starts once per view-model instance rather than on every
        // recomposition.
        vm.start()
        // A DisposableEffect block must end with a DisposableEffectResult; StopMarketOnDispose(vm)
        // supplies that result for this vm.
        StopMarketOnDispose(vm)
    }
    // Keyed on the toast text: the snackbar is shown, the coroutine waits for it to be dismissed,
    // and only then is the toast consumed in the view model.
    LaunchedEffect(toast) { toast?.let { snackbarHostState.showSnackbar(it); vm.consumeToast() } }

    // Null until the price map holds the selected bank, which sends the layout to the error or
    // loading branch below.
    val price = prices[selected]
    // 跳动着色：比上一笔高用涨色、低用跌色；换银行时从无色开始
    val livePrice = price?.lastPrice
    // Both values are remembered per selected bank, so switching banks starts with no colour and a
    // previous price taken from the new bank.
    var previousPrice by remember(selected) { mutableStateOf(livePrice) }
    var tickColor by remember(selected) { mutableStateOf<Color?>(null) }
    // Example: previous 480.10 and live 480.35 gives the up colour. A repeated 480.35 leaves the
    // colour unchanged because equal prices skip the assignment. A later 480.20 turns it to the
    // down colour.
    LaunchedEffect(selected, livePrice) {
        val previous = previousPrice
        if (livePrice != null && previous != null && livePrice != previous) {
            tickColor = if (livePrice > previous) c.up else c.down
        }
        // Updated after the comparison, so the next run compares against this tick.
        previousPrice = livePrice
    }

    // Zero content insets mean the Scaffold adds no system-bar padding of its own, so the padding
    // passed on comes only from its own slots.
    Scaffold(
        snackbarHost = { TopSnackbarHost(hostState = snackbarHostState) },
        containerColor = c.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // onAlertToggle is built by AlertLineToggleClick from the membership flag, scope,
            // snackbar host, container and the observed preference state.
            MarketTopBar(
                updatedAt = updatedAt,
                live = live,
                monitored = monitored,
                alertEnabled = showAlertLines.value,
                onAlertToggle = AlertLineToggleClick(monitored, scope, snackbarHostState, container, showAlertLines),
                onSubscribe = onOpenMembership,
            )
            // The branch order gives prices priority: once a price exists for the selected bank
            // the card and chart show even if error is also set.
            when {
                price != null -> {
                    // The status is computed here for the chart decisions; SelectedBankCard
                    // derives its own copy for the status tag.
                    val status = MarketStatus.of(selected, price)
                    // livePnl always uses the selected bank's live last price, so moving the
                    // crosshair changes the shown price but not the profit figure.
                    SelectedBankCard(
                        code = selected,
                        price = price,
                        prices = prices,
                        tickColor = tickColor,
                        hasHoldings = holdings.isNotEmpty(),
                        livePnl = computeLivePnl(holdings, selected, price.lastPrice, prices, showDailyPnl),
                        showDailyPnl = showDailyPnl,
                        overridePrice = crosshairPrice,
                        onTogglePnlMode = { showDailyPnl = !showDailyPnl },
                        onGoHoldings = onOpenHoldings,
                        onSelectBank = vm::selectBank,
                    )
                    Spacer(Modifier.height(12.dp))
                    // PeriodTabs maps the tab index back to a period key from PERIODS before
                    // calling selectPeriod.
                    PeriodTabs(period, vm::selectPeriod, Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                    // weight(1f) gives the chart box all height left below the card and tabs.
                    Box(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp, vertical = 8.dp)) {
                        // 实时周期在交易时段外只显示未开市提示；非交易中时不再把实时价接到曲线上
                        if (period == "realtime" && status.phase == MarketStatus.Phase.Closed) {
                            // Shown only for the realtime period while the status phase is Closed;
                            // other periods still draw their history.
                            MarketClosedHint(Modifier.fillMaxSize())
                        } else {
                            // seriesKey changes whenever the bank or the period changes, for
                            // example ending in ":5d" for the 5-day period. Alert lines are passed
                            // only when the user is a member and the preference is on. lastPrice
                            // is null whenever MarketStatus.shouldFreezeRealtimeChart(status)
                            // holds, so no live price is joined to the curve then.
                            PriceChart(
                                candles = candles,
                                period = period,
                                seriesKey = "$selected:$period",
                                alertLines = if (monitored && showAlertLines.value) alertLines else emptyList(),
                                markers = markers,
                                lastPrice = if (MarketStatus.shouldFreezeRealtimeChart(status)) null else price.lastPrice,
                                onCrosshairPrice = { crosshairPrice = it },
                                modifier = Modifier.testTag("priceChart"),
                            )
                        }
                        // Placed after the chart inside the same Box, so the loading bar is drawn
                        // over the chart's top edge.
                        ChartSwitchBar(chartLoading)
                    }
                }
                // error is a delegated property, so it cannot be smart-cast after the null check;
                // the elvis supplies a non-null String.
                error != null -> ErrorState(Modifier.fillMaxSize(), message = error ?: "", onRetry = vm::load)
                else -> LoadingBox()
            }
        }
    }
}

// Draws the market top bar: a title row with a chart icon, the last-updated line, and on the
// right either the alert toggle with its monitoring label or a subscribe chip.
@Composable
private fun MarketTopBar(
    updatedAt: Long,
    live: Boolean,
    monitored: Boolean,
    alertEnabled: Boolean,
    onAlertToggle: () -> Unit,
    onSubscribe: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The weighted column on the left takes the spare width, which pushes the toggle or subscribe
    // chip to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ShowChart,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Gold.current.textPrimary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "行情",
                    color = Gold.current.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // A timestamp of zero or less is treated as never updated, and the whole update line
            // is hidden.
            if (updatedAt > 0) {
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The pulsing dot appears only while the feed is live, so the same text
                    // without a dot means the time is from a stale update.
                    if (live) {
                        LiveDot()
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(
                        text = "更新于 " + TimeFmt.mdhm(updatedAt),
                        color = Gold.current.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Members get the alert-line switch plus the monitoring label; everyone else gets the
        // subscribe chip wired to onSubscribe.
        if (monitored) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AlertLineMiniToggle(alertEnabled, onAlertToggle)
                MonitoringStatusLabel()
            }
        } else {
            SubscribeChip(onSubscribe)
        }
    }
}

/** 实时连接中的小圆点：金色实心点外加一圈向外扩散的光晕；减少动态效果时只画实心点。 */
@Composable
private fun LiveDot() {
    val accent = Gold.current.gold
    // With reduced motion no transition is created and pulse stays null, which pins p to 0 below.
    val pulse: State<Float>? =
        if (rememberReducedMotion()) {
            null
        } else {
            // p runs linearly from 0 to 1 over 1600 ms and then jumps back to 0.
            rememberInfiniteTransition(label = "liveDot").animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
                label = "liveDotPulse",
            )
        }
    Canvas(Modifier.size(10.dp)) {
        val p = pulse?.value ?: 0f
        // The halo grows from a quarter to half of the smaller side while fading from 0.4 to 0
        // alpha. With the 10 dp canvas at p = 0.5, radius is 3.75 dp and alpha 0.2.
        drawCircle(accent.copy(alpha = (1f - p) * 0.4f), radius = size.minDimension / 2f * (0.5f + 0.5f * p))
        // The solid core's radius equals the halo's starting radius, so the halo appears to grow
        // out of the dot.
        drawCircle(accent, radius = size.minDimension / 4f)
    }
}

/**
 * A fixed gold dot and label with no state of its own; it sits next to the switch while alerts are
 * monitored.
 */
@Composable
private fun MonitoringStatusLabel(
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    Row(
        modifier = modifier.padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(c.gold)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "监控提醒中…",
            color = c.gold,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun SubscribeChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    // clip comes before background and border so both follow the 20 dp rounded shape; padding
    // comes after pressScale so the padded area is part of the tap target.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(c.gold.copy(alpha = 0.16f))
            .border(1.dp, c.gold.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .pressScale(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Notifications,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.gold
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "订阅",
            color = c.gold,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 提醒线开关：开=金边，关=默认配色。 */
@Composable
private fun AlertLineMiniToggle(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    // The on state uses a translucent gold fill and border, the off state the card and border
    // colours, so only the colours change and the size stays the same.
    val bg = if (enabled) c.gold.copy(alpha = 0.2f) else c.card.copy(alpha = 0.82f)
    val border = if (enabled) c.gold.copy(alpha = 0.5f) else c.border.copy(alpha = 0.75f)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .pressScale(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The content description names the action a tap will perform, so it flips along with
        // enabled.
        Icon(
            imageVector = if (enabled) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
            contentDescription = if (enabled) "关闭提醒线" else "打开提醒线",
            modifier = Modifier.size(14.dp),
            tint = if (enabled) c.gold else c.textSecondary
        )
    }
}

/**
 * 行情页顶部选中卡片：
 * 左侧：银行名（点击弹出银行切换菜单）+ 行情状态标签与交易时段；
 * 右侧：实时价格，下方为持仓收益（点击切换持仓/今日），无持仓时提示去设置持仓。
 */
@Composable
internal fun SelectedBankCard(
    code: String,
    price: BankPrice,
    prices: Map<String, BankPrice>,
    tickColor: Color? = null,
    hasHoldings: Boolean,
    livePnl: Double?,
    showDailyPnl: Boolean = true,
    overridePrice: Double? = null,
    onTogglePnlMode: () -> Unit = {},
    onGoHoldings: () -> Unit = {},
    onSelectBank: (String) -> Unit,
) {
    val c = Gold.current
    // Recomputed only when a new price instance arrives; between ticks the cached status is
    // reused.
    val status = remember(price) { MarketStatus.of(code, price) }
    // Only opened by tapping the bank name and closed by the menu's dismiss request or by picking
    // a bank.
    var menuOpen by remember { mutableStateOf(false) }
    // 下拉箭头随菜单展开翻转
    val arrowRotation by animateFloatAsState(
        targetValue = if (menuOpen) 180f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bankArrow",
    )

    GoldCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左：银行 + 行情状态标签
            Column(modifier = Modifier.weight(1f)) {
                // The Box anchors the DropdownMenu to the bank-name row so the menu opens below
                // it.
                Box {
                    // The clip before clickable keeps the press ripple inside the rounded 8 dp
                    // shape.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { menuOpen = true }
                            .padding(horizontal = 2.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = BankCatalog.name(code),
                            color = c.textPrimary,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // arrowRotation eases between 0 and 180 degrees in 220 ms as menuOpen
                        // changes; applying it in graphicsLayer rotates at draw time without a new
                        // layout.
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "切换银行",
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer { rotationZ = arrowRotation },
                            tint = c.gold,
                        )
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        modifier = Modifier
                            .width(240.dp)
                            .border(1.dp, c.border, RoundedCornerShape(16.dp)),
                        shape = RoundedCornerShape(16.dp),
                        containerColor = c.card,
                        tonalElevation = 0.dp,
                        shadowElevation = 12.dp,
                    ) {
                        // onDismiss closes this card's menu, and onSelect goes straight to the
                        // caller's bank selection.
                        BankMenuContent(
                            prices = prices,
                            currentCode = code,
                            onSelect = onSelectBank,
                            onDismiss = { menuOpen = false },
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 行情状态标签 + 交易时段
                    StatusTag(status.label, status.phase)
                    Spacer(Modifier.width(6.dp))
                    // The trading-hours text is looked up by bank code, independent of the current
                    // price.
                    Text(
                        text = "交易时段 ${MarketStatus.tradingHoursText(code)}",
                        color = c.textSecondary,
                        fontSize = 10.sp,
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                // A crosshair price wins over the live price; the colour is the last tick colour,
                // or the primary text colour when none has been set.
                RollingPriceText(
                    value = overridePrice ?: price.lastPrice,
                    color = tickColor ?: c.textPrimary,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    prefix = "¥",
                )
                Spacer(Modifier.height(2.dp))
                // Without holdings the profit line is replaced by a link that runs onGoHoldings.
                if (!hasHoldings) {
                    Text(
                        text = "点击设置持仓",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable(onClick = onGoHoldings)
                            .padding(horizontal = 2.dp, vertical = 1.dp),
                        color = c.gold, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    )
                } else {
                    // A null profit is shown as 0 in the secondary colour. Example: -12.5 uses the
                    // down colour and 3.2 the up colour.
                    val pnl = livePnl ?: 0.0
                    val pc = when {
                        pnl > 0 -> c.up
                        pnl < 0 -> c.down
                        else -> c.textSecondary
                    }
                    // Tapping the figure runs onTogglePnlMode, and the tag names which figure is
                    // shown, daily or total.
                    RollingSignedYuanText(
                        value = pnl,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable(onClick = onTogglePnlMode)
                            .padding(horizontal = 2.dp, vertical = 1.dp),
                        color = pc, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        tag = if (showDailyPnl) "今日" else "持仓",
                    )
                }
            }
        }
    }
}

@Composable
private fun BankMenuItem(
    index: Int,
    bankCode: String,
    price: BankPrice?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Gold.current
    // 银行菜单项级联淡入——按 index 错开延迟，首次进入时由上至下依次浮现
    var showItems by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once each time the item enters composition. Example: index 4 waits
    // 140 ms and then fades for 180 ms, so it is fully shown about 320 ms after the menu opens.
    LaunchedEffect(Unit) {
        // 每项错开 35ms
        delay(index * 35L)
        showItems = true
    }
    val itemAlphaAnim by animateFloatAsState(
        targetValue = if (showItems) 1f else 0f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "bankItemAlpha"
    )
    // The slide factor goes from 1 to 0, so translationY moves from -10 dp to 0 and the item
    // settles downward into place.
    val itemSlideAnim by animateFloatAsState(
        targetValue = if (showItems) 0f else 1f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "bankItemShift"
    )

    // Null when this bank has no price, which hides the status row below.
    val status = remember(price, bankCode) { price?.let { MarketStatus.of(bankCode, it) } }

    // graphicsLayer comes first so the fade and slide also move the outer padding and the
    // highlight; pressScale comes after clip so the press stays inside the rounded item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = itemAlphaAnim; translationY = (-10.dp.toPx()) * itemSlideAnim }
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.gold.copy(alpha = 0.12f) else Color.Transparent)
            .pressScale(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧：银行名 + 状态点 + 状态文字与交易时段
        Column(modifier = Modifier.weight(1f)) {
            Text(BankCatalog.name(bankCode),
                color = if (selected) c.gold else c.textPrimary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontSize = 14.sp)
            if (status != null) {
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Same phase-to-colour mapping as StatusTag, so the dot matches the tag on the
                    // card.
                    val dotColor = when (status.phase) {
                        MarketStatus.Phase.Open -> c.gold
                        MarketStatus.Phase.Idle -> c.textSecondary
                        MarketStatus.Phase.Closed -> c.flat
                    }
                    Box(Modifier.size(5.dp).clip(CircleShape).background(dotColor))
                    Spacer(Modifier.width(4.dp))
                    Text("${status.label} · ${MarketStatus.tradingHoursText(bankCode)}",
                        color = c.textSecondary, fontSize = 10.sp)
                }
            }
        }
        // 右侧：价格
        val lp = price?.lastPrice ?: 0.0
        // A bank with no price shows 0.00; other prices are rounded to two decimals, so 481.456
        // shows as ¥481.46.
        Text("¥${String.format("%.2f", lp)}",
            color = if (selected) c.gold else c.textPrimary, fontWeight = FontWeight.Medium, fontSize = 14.sp)
        // 选中打勾
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(imageVector = Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.gold)
        }
    }
}

// 银行切换菜单：按 BankCatalog 顺序每家一项，没有报价的银行价格为 null；点选时先收起菜单再回调选择。
@Composable
internal fun BankMenuContent(
    prices: Map<String, BankPrice>,
    currentCode: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Items follow BankCatalog.CODES order, and each index sets that item's fade-in delay. The
    // click handler is remembered per onSelect and bankCode, so the same instance is reused across
    // recompositions.
    BankCatalog.CODES.forEachIndexed { index, bankCode ->
        // One handler per (onSelect, bankCode), so BankMenuItem gets the same instance across
        // recompositions.
        val onClick = remember(onSelect, bankCode) {
            {
                onDismiss()
                onSelect(bankCode)
            }
        }
        // The selected flag uses exact string equality, unlike the trimmed, case-insensitive
        // matching in computeLivePnl.
        BankMenuItem(index, bankCode, prices[bankCode], bankCode == currentCode, onClick)
    }
}

// P&L for the selected bank's holding if there is one, otherwise the sum over all holdings
// priced from the live quotes (falling back to the holding's stored price).
internal fun computeLivePnl(
    holdings: List<Holding>,
    selectedBank: String,
    selectedPrice: Double,
    prices: Map<String, BankPrice>,
    daily: Boolean,
): Double? {
    // No holdings gives null, which the card treats as 0 if it shows the figure at all.
    if (holdings.isEmpty()) return null
    // Bank codes are matched after trimming and ignoring case, so " abc" matches "ABC".
    val selectedHolding = holdings.firstOrNull {
        it.bank_code.trim().equals(selectedBank.trim(), ignoreCase = true)
    }
    if (selectedHolding != null) {
        // When the selected bank has a holding, only that holding is counted, priced at the
        // selected bank's live last price.
        return liveHoldingPnl(selectedHolding, selectedPrice, daily)
    }
    var any = false
    var sum = 0.0
    for (holding in holdings) {
        // Fallback order: exact price key, then a trimmed case-insensitive key, then the holding's
        // stored current_price, then 0.0. A 0.0 price makes liveHoldingPnl return the stored
        // figure.
        val lastPrice = prices[holding.bank_code]?.lastPrice
            ?: prices.entries.firstOrNull {
                it.key.trim().equals(holding.bank_code.trim(), ignoreCase = true)
            }?.value?.lastPrice
            ?: holding.current_price
            ?: 0.0
        val pnl = liveHoldingPnl(holding, lastPrice, daily)
        // Holdings with no computable figure are skipped; any records whether at least one
        // contributed.
        if (pnl != null) {
            sum += pnl
            any = true
        }
    }
    // Returns null rather than 0.0 when no holding produced a figure, so "no data" stays distinct
    // from a zero profit.
    return if (any) sum else null
}

// Recomputes a holding's P&L from the live price; without a usable price or quantity
// the stored figure is returned.
private fun liveHoldingPnl(holding: Holding?, lastPrice: Double, daily: Boolean): Double? {
    // Null here comes only from a null holding. computeLivePnl always passes a non-null holding,
    // so its nulls come from missing stored figures.
    if (holding == null) return null
    val quantity = holding.quantity_g
    // A quantity of zero or less, or a last price that is NaN, infinite, zero or negative, falls
    // back to the stored daily_pnl or total_pnl.
    if (quantity <= 0.0 || !lastPrice.isFinite() || lastPrice <= 0.0) {
        return if (daily) holding.daily_pnl else holding.total_pnl
    }
    return if (daily) {
        val dayOpen = holding.day_open
        // Example: last 482, day_open 480 and 10 g give (482 - 480) × 10 = 20.0.
        if (dayOpen != null && dayOpen > 0.0) {
            (lastPrice - dayOpen) * quantity
        } else {
            // Without a positive day_open the stored daily figure is used, or 0.0 when that is
            // null.
            holding.daily_pnl ?: 0.0
        }
    } else {
        val avgPrice = holding.avg_price
        // Example: last 482, avg_price 470 and 10 g give 120.0; an avg_price of zero or less
        // returns the stored total.
        if (avgPrice > 0.0) (lastPrice - avgPrice) * quantity else holding.total_pnl
    }
}

@Composable
private fun StatusTag(text: String, phase: MarketStatus.Phase) {
    // Maps each phase to a colour; the background below uses the same colour at 12% alpha, so tag
    // text and fill always match.
    val color = when (phase) {
        MarketStatus.Phase.Open -> Gold.current.gold
        MarketStatus.Phase.Closed -> Gold.current.flat
        MarketStatus.Phase.Idle -> Gold.current.textSecondary
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun BoxScope.ChartSwitchBar(isLoading: Boolean) {
    // The bar is composed only while loading. The BoxScope receiver lets it align to the top of
    // the chart Box, and the transparent track leaves the chart visible.
    if (isLoading) {
        LinearProgressIndicator(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(2.dp),
            color = Gold.current.gold,
            trackColor = Color.Transparent,
        )
    }
}

@Composable
private fun PeriodTabs(selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // A period not found in PERIODS gives -1, which is coerced to 0 and highlights the first tab.
    val selectedIndex = PERIODS.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // Tab labels come from the second element of each PERIODS pair, in list order, so index i of
    // the tabs is always PERIODS[i].
    val tabs = PERIODS.map { it.second }

    SegmentTabs(
        tabs = tabs,
        selectedIndex = selectedIndex,
        onSelect = { idx ->
            onSelect(PERIODS[idx].first)
        },
        modifier = modifier,
        tabHeight = 40.dp,
        textSize = 13.sp,
        testTag = "periodSegment",
    )
}

/** 周期（接口 period 取值, 标签）：实时、5 日分时与按日的 K 线周期。 */
internal val PERIODS: List<Pair<String, String>> = listOf(
    "realtime" to "实时",
    "5d" to "5日",
    "1m" to "1月",
    "3m" to "3月",
    "1y" to "1年",
)
