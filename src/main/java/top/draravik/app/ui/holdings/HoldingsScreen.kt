package top.draravik.app.ui.holdings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.Calendar
import java.util.TimeZone
import top.draravik.app.data.model.DayPnl
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingTrade
import top.draravik.app.data.model.HoldingsSummary
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.BottomSheetForm
import top.draravik.app.ui.components.ConfirmDialog
import top.draravik.app.ui.components.EmptyState
import top.draravik.app.ui.components.ErrorState
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.SkeletonList
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.monoNumberStyle
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.MoneyFmt

/**
 * A grid slot that holds a header label, nothing, or one day's entry.
 */
private sealed class CalendarCell {
    data class Head(val label: String) : CalendarCell()
    data object Empty : CalendarCell()
    data class Day(val day: DayPnl) : CalendarCell()
}

private val WEEK_HEADS = listOf("一", "二", "三", "四", "五", "六", "日")

/** 持仓 Tab：汇总、持仓列表（编辑 / 交易 / 删除）与每日盈亏月历；显示期间跟随实时金价。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HoldingsScreen() {
    val container = appContainer()
    val vm: HoldingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { HoldingsViewModel(container.holdingRepo, container.priceRepo) }
        },
    )
    val holdings by vm.holdings.collectAsState()
    val summary by vm.summary.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val toast by vm.toast.collectAsState()
    val saving by vm.saving.collectAsState()
    val deleting by vm.deleting.collectAsState()
    val trades by vm.trades.collectAsState()
    val tradesLoading by vm.tradesLoading.collectAsState()
    val dailyPnl by vm.dailyPnl.collectAsState()
    val calLoading by vm.calLoading.collectAsState()
    val pnlYear by vm.pnlYear.collectAsState()
    val pnlMonth by vm.pnlMonth.collectAsState()

    var showDialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Holding?>(null) }  // 有值=编辑模式
    var pendingDelete by remember { mutableStateOf<Holding?>(null) }  // 有值=弹出删除确认
    var tradesOf by remember { mutableStateOf<Long?>(null) }  // 打开交易记录的持仓 id
    var showTrade by remember { mutableStateOf(false) }
    var selectedDate by remember { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // 每次进入持仓 Tab 刷新一次；显示期间接实时金价，离开即停。
    LaunchedEffect(Unit) { vm.load() }
    DisposableEffect(Unit) {
        vm.startLive()
        onDispose { vm.stopLive() }
    }
    // 弹窗开着时由弹窗自己展示并消费 toast。
    val sheetOpen = showDialog || tradesOf != null
    LaunchedEffect(toast, sheetOpen) {
        val msg = toast ?: return@LaunchedEffect
        if (!sheetOpen) {
            snackbar.showSnackbar(msg); vm.consumeToast()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("持仓", color = Gold.current.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold) },
                actions = {
                    IconButton(onClick = { editing = null; showDialog = true }) {
                        Icon(Icons.Filled.Add, "新增持仓", tint = Gold.current.gold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Gold.current.card),
            )
        },
        snackbarHost = { TopSnackbarHost(hostState = snackbar) },
        containerColor = Gold.current.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().background(Gold.current.bg).padding(padding)) {
            // 加载与错误只在没有持仓时占满屏；已有数据时刷新失败只弹 toast。
            when {
                loading && holdings.isEmpty() -> SkeletonList(modifier = Modifier.fillMaxSize())
                error != null && holdings.isEmpty() -> ErrorState(
                    modifier = Modifier.fillMaxSize(),
                    message = error ?: "加载失败",
                    onRetry = { vm.load(force = true) },
                )
                holdings.isEmpty() -> EmptyState(
                    title = "还没有持仓",
                    icon = Icons.Outlined.AccountBalanceWallet,
                    body = "添加持仓后可查看市值、收益与每日盈亏。",
                    ctaLabel = "添加持仓",
                    onCta = { editing = null; showDialog = true },
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item(key = "summary") { SummaryCard(summary) }
                    items(holdings, key = { it.id }) { h ->
                        HoldingCard(
                            h,
                            onTrades = { tradesOf = h.id; vm.loadTrades(h.id) },
                            onEdit = { editing = h; showDialog = true },
                            onDelete = { pendingDelete = h },
                        )
                    }
                    item(key = "calendar") {
                        PnlCalendar(
                            year = pnlYear, month = pnlMonth, days = dailyPnl,
                            monthSum = vm.monthPnlSum(), loading = calLoading,
                            selectedDate = selectedDate,
                            onMonth = { m -> selectedDate = null; vm.selectPnlMonth(pnlYear, m) },
                            onDay = { d -> selectedDate = d.date },
                        )
                    }
                }
            }
        }
    }

    if (showDialog) {
        HoldingDialog(
            holding = editing,
            onDismiss = { showDialog = false },
            onSave = { req -> vm.upsert(req) { showDialog = false } },
            saving = saving,
            toast = toast,
            onToastConsumed = { vm.consumeToast() },
        )
    }

    // 交易记录：列表取最新的持仓，记一笔后克数与均价随之更新。
    tradesOf?.let { id -> holdings.firstOrNull { it.id == id } }?.let { h ->
        BottomSheetForm(
            title = "交易记录 · ${BankCatalog.name(h.bank_code)}",
            onDismiss = { tradesOf = null; vm.clearTrades() },
            onConfirm = { showTrade = true },
            banner = toast.takeIf { !showTrade },
            onClose = { vm.consumeToast() },
            label = "记一笔",
        ) {
            Text(
                "持有 ${MoneyFmt.grams(h.quantity_g)} 克 · 均价 ${MoneyFmt.price(h.avg_price)}",
                color = Gold.current.textSecondary, style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))
            when {
                tradesLoading -> CircularProgressIndicator(Modifier.size(22.dp), color = Gold.current.gold, strokeWidth = 2.dp)
                trades.isEmpty() -> Text("暂无交易记录", color = Gold.current.textSecondary)
                else -> trades.forEach { TradeRow(it) }
            }
        }
        if (showTrade) {
            TradeDialog(
                holding = h,
                onDismiss = { showTrade = false },
                onSave = { req -> vm.addTrade(h.id, req) { showTrade = false; vm.loadTrades(h.id) } },
                loading = saving,
                toast = toast,
                onToastConsumed = { vm.consumeToast() },
            )
        }
    }

    pendingDelete?.let { h ->
        ConfirmDialog(
            title = "删除持仓",
            message = "确定删除「${BankCatalog.name(h.bank_code)}」的持仓吗？删除后不可恢复。",
            confirmText = "删除",
            loading = deleting,
            onConfirm = { vm.delete(h.id) { pendingDelete = null } },
            onDismiss = { pendingDelete = null },
        )
    }
}

@Composable
private fun pnlColor(v: Double?): Color = when {
    v == null || v == 0.0 -> Gold.current.textPrimary
    v > 0 -> Gold.current.up
    else -> Gold.current.down
}

@Composable
private fun Figure(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, color = Gold.current.textSecondary, fontSize = 11.sp)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, style = monoNumberStyle)
    }
}

@Composable
private fun SummaryCard(s: HoldingsSummary) {
    GoldCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            Row(Modifier.fillMaxWidth()) {
                Figure("总市值", MoneyFmt.yuan(s.market_value), Gold.current.textPrimary, Modifier.weight(1f))
                Figure("总成本", MoneyFmt.yuan(s.total_cost), Gold.current.textPrimary, Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                Figure(
                    "累计收益", MoneyFmt.signedYuan(s.total_pnl) + " " + MoneyFmt.signedPct(s.total_pct),
                    pnlColor(s.total_pnl), Modifier.weight(1f),
                )
                Figure("今日收益", MoneyFmt.signedYuan(s.daily_pnl), pnlColor(s.daily_pnl), Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun HoldingCard(h: Holding, onTrades: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    GoldCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        elevation = 0.dp,
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    BankCatalog.name(h.bank_code), modifier = Modifier.weight(1f),
                    color = Gold.current.textPrimary, fontWeight = FontWeight.SemiBold,
                )
                Text("现价 ${MoneyFmt.price(h.current_price)}", color = Gold.current.textSecondary, fontSize = 12.sp)
            }
            Text(
                "持有 ${MoneyFmt.grams(h.quantity_g)} 克 · 均价 ${MoneyFmt.price(h.avg_price)}",
                color = Gold.current.textSecondary, fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth()) {
                Figure("市值", MoneyFmt.yuan(h.market_value), Gold.current.textPrimary, Modifier.weight(1f))
                Figure("收益", MoneyFmt.signedYuan(h.total_pnl), pnlColor(h.total_pnl), Modifier.weight(1f))
                Figure("今日", MoneyFmt.signedYuan(h.daily_pnl), pnlColor(h.daily_pnl), Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onTrades) { Text("交易", color = Gold.current.gold) }
                TextButton(onClick = onEdit) { Text("编辑", color = Gold.current.gold) }
                TextButton(onClick = onDelete) { Text("删除", color = Gold.current.textSecondary) }
            }
        }
    }
}

@Composable
private fun TradeRow(t: HoldingTrade) {
    val buy = t.side == "buy"
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(if (buy) "买入" else "卖出", color = if (buy) Gold.current.up else Gold.current.down, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Text(
            "${MoneyFmt.grams(t.quantity_g)} 克 @ ${MoneyFmt.price(t.price)}",
            modifier = Modifier.weight(1f), color = Gold.current.textPrimary, style = monoNumberStyle,
        )
        Text(listOfNotNull(t.trade_date, t.trade_time).joinToString(" "), color = Gold.current.textSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun PnlCalendar(
    year: Int,
    month: Int,
    days: List<DayPnl>,
    monthSum: Double,
    loading: Boolean,
    selectedDate: String?,
    onMonth: (Int) -> Unit,
    onDay: (DayPnl) -> Unit,
) {
    // 周一开头：月初是周几就在前面补几个空格。
    val cells = remember(year, month, days) {
        val first = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { clear(); set(year, month - 1, 1) }
        val lead = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
        WEEK_HEADS.map { CalendarCell.Head(it) } + List(lead) { CalendarCell.Empty } + days.map { CalendarCell.Day(it) }
    }
    GoldCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onMonth(month - 1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上个月", tint = Gold.current.textSecondary)
                }
                Text("${year}年${month}月", color = Gold.current.textPrimary, fontWeight = FontWeight.SemiBold)
                IconButton(onClick = { onMonth(month + 1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下个月", tint = Gold.current.textSecondary)
                }
                if (loading) CircularProgressIndicator(Modifier.size(14.dp), color = Gold.current.gold, strokeWidth = 2.dp)
                Spacer(Modifier.weight(1f))
                Text("本月 ${MoneyFmt.signedYuan(monthSum)}", color = pnlColor(monthSum), fontSize = 13.sp, style = monoNumberStyle)
            }
            cells.chunked(7).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    row.forEach { cell ->
                        Box(Modifier.weight(1f).height(40.dp).padding(1.dp), contentAlignment = Alignment.Center) {
                            when (cell) {
                                is CalendarCell.Head -> Text(cell.label, color = Gold.current.textSecondary, fontSize = 11.sp)
                                CalendarCell.Empty -> Unit
                                is CalendarCell.Day -> DayCell(cell.day, selected = cell.day.date == selectedDate) { onDay(cell.day) }
                            }
                        }
                    }
                    repeat(7 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            days.firstOrNull { it.date == selectedDate }?.let { d ->
                Spacer(Modifier.height(8.dp))
                Text("${d.date} 盈亏 ${MoneyFmt.signedYuan(d.pnl)}", color = pnlColor(d.pnl), fontWeight = FontWeight.SemiBold)
                if (d.details.isEmpty()) Text("当日无持仓明细", color = Gold.current.textSecondary, fontSize = 12.sp)
                d.details.forEach { x ->
                    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        Text(
                            "${x.bank_name.ifBlank { BankCatalog.name(x.bank_code) }} ${MoneyFmt.grams(x.quantity_g)} 克 · " +
                                "${MoneyFmt.price(x.open)} → ${MoneyFmt.price(x.close)}",
                            modifier = Modifier.weight(1f), color = Gold.current.textSecondary, fontSize = 12.sp,
                        )
                        Text(MoneyFmt.signedYuan(x.pnl), color = pnlColor(x.pnl), fontSize = 12.sp, style = monoNumberStyle)
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(d: DayPnl, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(if (selected) Gold.current.gold.copy(alpha = 0.16f) else Gold.current.cardAlt)
            .then(if (d.is_today) Modifier.border(1.dp, Gold.current.gold, shape) else Modifier)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("${d.day}", color = Gold.current.textPrimary, fontSize = 11.sp)
        d.pnl?.let { Text(MoneyFmt.compactSignedYuan(it), color = pnlColor(it), fontSize = 8.sp, maxLines = 1) }
    }
}
