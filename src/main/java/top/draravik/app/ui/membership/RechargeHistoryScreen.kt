/*
 * Shows the user's recharge orders as a list of cards, with separate loading, error and empty
 * states, and lets pending or expired orders be cancelled after a confirmation. The screen
 * collects its orders, loading flag, error and toast from `MembershipViewModel` as Compose state.
 * A card's cancel tap only stores the order id in `deleteId`, and that id opens a `ConfirmDialog`
 * whose confirm calls `deleteOrder`. Toast messages from the view model appear in a top snackbar
 * and are then consumed. `formatOrderTime` turns the raw creation timestamps into minute-precision
 * Asia/Shanghai time for display.
 */
package top.draravik.app.ui.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import top.draravik.app.data.model.RechargeOrder
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ConfirmDialog
import top.draravik.app.ui.components.EmptyState
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.components.rememberEnterAnimLedger
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.MoneyFmt

/**
 * Full list of the user's recharge orders with "cancel pending order" action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeHistoryScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory builds the view model from the container's repositories; `viewModel` keeps one
    // instance per owner, so recomposition reuses it instead of creating a new one.
    val vm: MembershipViewModel = viewModel(
        factory = viewModelFactory {
            initializer { MembershipViewModel(container.rechargeRepo, container.subscriptionRepo, container.authRepo) }
        }
    )
    val orders by vm.orders.collectAsState()
    val loading by vm.ordersLoading.collectAsState()
    val err by vm.ordersError.collectAsState()
    val toast by vm.toast.collectAsState()
    // Holds the id of the order waiting for confirmation; the dialog is shown only while this is
    // non-null.
    var deleteId by remember { mutableStateOf<String?>(null) }
    val snack = remember { SnackbarHostState() }
    val enterLedger = rememberEnterAnimLedger()

    // Keyed on Unit, so this runs once when the screen enters composition; the retry button passes
    // true instead.
    LaunchedEffect(Unit) { vm.load(false) }
    // Keyed on the message, so each new non-null toast restarts the effect; `consumeToast` runs
    // only after `showSnackbar` returns, once the snackbar is gone.
    LaunchedEffect(toast) { toast?.let { snack.showSnackbar(it); vm.consumeToast() } }

    Scaffold(
        containerColor = Gold.current.bg,
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Gold.current.card),
            )
        },
        snackbarHost = { TopSnackbarHost(snack) },
    ) { padding ->
        Box(Modifier.fillMaxSize().background(Gold.current.bg).padding(padding), contentAlignment = Alignment.TopStart) {
            // Branch order matters: the loading and error views appear only when no orders are
            // held, so an existing list stays visible during a reload or after a failed one.
            when {
                loading && orders.isEmpty() -> LoadingBox()
                err != null && orders.isEmpty() -> ErrorRetry(err!!, { vm.load(true) })
                orders.isEmpty() -> Box(Modifier.enterSlideFade()) {
                    EmptyState("暂无充值记录", icon = Icons.AutoMirrored.Outlined.ReceiptLong)
                }
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by order id keeps each row's state and enter animation tied to its
                    // order when the list changes; `LazyColumn` rejects duplicate keys.
                    itemsIndexed(orders, key = { _, o -> o.id }) { index, o ->
                        Box(Modifier.enterSlideFade(index = index, ledger = enterLedger)) {
                            // Tapping cancel only records the id; nothing is sent until the dialog
                            // is confirmed.
                            HistoryOrderCard(o) { deleteId = o.id }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold, so it sits on top of the list; dismissing clears `deleteId` and
    // hides it.
    deleteId?.let { id ->
        ConfirmDialog(
            title = "取消订单",
            message = "确定取消该未支付订单吗？取消后二维码将失效。",
            confirmLabel = "取消订单",
            onConfirm = { vm.deleteOrder(id) },
            onDismiss = { deleteId = null },
        )
    }
}

/**
 * Returns "" for null or blank input, and returns the raw text unchanged whenever it cannot be
 * parsed.
 */
private fun formatOrderTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return try {
        val ms = when {
            // A 'T' marks the ISO form. Input without a trailing Z gets one appended, so
            // "…T02:05:30" is read as 02:05:30 UTC.
            raw.contains('T') -> {
                // ISO-8601 timestamp; a missing zone suffix is treated as UTC.
                val withOffset = if (raw.endsWith('Z') || raw.endsWith('z')) raw else raw.trim() + "Z"
                Instant.parse(withOffset).toEpochMilli()
            }
            else -> {
                // The space-separated form is read as Asia/Shanghai wall time; a null parse result
                // returns the raw text.
                val p = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                }
                p.parse(raw.trim())?.time ?: return raw
            }
        }
        // Output uses the same zone at minute precision. For example, UTC "…T02:05:30Z" prints as
        // "… 10:05", while Shanghai "… 10:05:30" also prints as "… 10:05".
        val out = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        out.format(Date(ms))
    } catch (_: Throwable) {
        raw
    }
}

@Composable
private fun HistoryOrderCard(order: RechargeOrder, onDelete: () -> Unit) {
    val c = Gold.current
    // Color, label and icon are each chosen from the status string. Any value other than "paid",
    // "cancelled" or "expire", including "pending", gets the primary color, the 待支付 label and the
    // hourglass icon.
    val statusColor = when (order.status) {
        "paid" -> c.gold
        "cancelled", "expire" -> c.textSecondary
        else -> c.textPrimary
    }
    val statusLabel = when (order.status) {
        "cancelled" -> "已取消"
        "paid" -> "已支付"
        "expire" -> "已过期"
        else -> "待支付"
    }
    val statusIcon = when (order.status) {
        "cancelled" -> Icons.Filled.Cancel
        "paid" -> Icons.Filled.CheckCircle
        "expire" -> Icons.Filled.Schedule
        else -> Icons.Filled.HourglassEmpty
    }
    GoldCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Outlined.ReceiptLong, null, modifier = Modifier.size(22.dp), tint = c.textPrimary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "${order.plan_name} · ${if (order.days >= 36500) "永久" else "${order.days}天"}",
                    color = c.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(MoneyFmt.yuan(order.price), color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                // The time line is left out when `created_at` is null; a blank value still adds an
                // empty text line.
                order.created_at?.let { Text(formatOrderTime(it), color = c.textSecondary, style = MaterialTheme.typography.bodySmall) }
            }
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(statusIcon, null, modifier = Modifier.size(14.dp), tint = statusColor)
                    Spacer(Modifier.width(4.dp))
                    Text(statusLabel, color = statusColor, style = MaterialTheme.typography.bodyMedium)
                }
                // The cancel action appears only for "pending" and "expire". Unknown statuses
                // still show 待支付 but get no button.
                if (order.status == "pending" || order.status == "expire") {
                    TextButton(onClick = onDelete, contentPadding = PaddingValues(0.dp)) {
                        Text("取消订单", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
