/*
 * Builds three admin screens: server status, a paged push-log list, and a compensation form with
 * its recent records. Each screen gets its ViewModel through a factory that passes
 * container.profileRepo, starts one load from a LaunchedEffect gated by a remembered flag, and
 * reads loading, data and error state from the ViewModel as it recomposes. Any error posted to
 * vm.error is shown in the screen's snackbar and then handed back through consumeError. On the
 * compensation screen, buildBody validates the form into a request. That request goes out as a
 * dry-run preview, or as a real grant once the dialog is confirmed, and the record list reloads
 * after a successful grant. fmtNum and fmtBytes format the metric values.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.Locale
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AdminCompensationLog
import top.draravik.app.data.model.AdminCompensationReq
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.data.model.AdminPushLog
import top.draravik.app.data.model.ApiResult
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.monoNumberStyle

// ====================== 服务器状态 ======================

@Composable
fun AdminSystemScreen(onBack: () -> Unit) {
    val container = appContainer()
    // viewModel with a factory builds the ViewModel only when its owner has none yet, and
    // otherwise returns the existing instance, so the repository is read only on first creation.
    val vm: AdminSystemViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminSystemViewModel(container.profileRepo) }
    })
    val data = vm.metrics
    val loading = vm.loading
    val error = vm.error
    val snackbar = remember { SnackbarHostState() }
    val firstLoad = remember { mutableStateOf(false) }

    // The flag lives in remember, so the initial query runs once while this screen stays in
    // composition, even if the effect body is started again.
    LaunchedEffect(Unit) { if (!firstLoad.value) { firstLoad.value = true; vm.query(false) } }
    // The effect restarts each time error changes. consumeError is called only after showSnackbar
    // returns, which is when the snackbar is dismissed or times out.
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it); vm.consumeError() } }
    val c = Gold.current

    AdminSubScaffold(title = "服务器状态", onBack = onBack, onRefresh = { vm.query() }, snackbar = snackbar) {
        when {
            // The spinner shows only when there is nothing to display yet. Once metrics exist, a
            // refresh keeps the old cards on screen instead of blanking them.
            loading && data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingBox() }
            data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("下拉刷新或点右上角查询", color = c.textSecondary, fontSize = 13.sp)
            }
            else -> {
                // In this branch data is known to be non-null, so every field below is read from
                // d.
                val d = data!!
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // CPU / 内存
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        MetricCard(
                            label = "CPU",
                            value = "${fmtNum(d.cpu_percent)}%",
                            meta = "占用率",
                            modifier = Modifier.weight(1f),
                        )
                        MetricCard(
                            label = "内存",
                            value = "${fmtNum(d.memory_percent)}%",
                            meta = "${fmtBytes(d.memory_used_bytes)} / ${fmtBytes(d.memory_total_bytes)}",
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // 磁盘 / 证书
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        MetricCard(
                            label = "磁盘",
                            value = d.disk_percent?.let { "${fmtNum(it)}%" } ?: "--",
                            meta = if (d.disk_used_bytes != null && d.disk_total_bytes != null) {
                                "${fmtBytes(d.disk_used_bytes!!)} / ${fmtBytes(d.disk_total_bytes!!)}"
                            } else "已用 / 总量",
                            modifier = Modifier.weight(1f),
                        )
                        // A null day count is treated as 999, so it gets the normal color. Tracing
                        // the thresholds: 7 or fewer days is c.up, 8 to 30 is c.gold, and 45 is
                        // textPrimary. The bounds are inclusive, so exactly 30 is still gold.
                        val certColor = when {
                            (d.cert_days_left ?: 999) <= 7 -> c.up
                            (d.cert_days_left ?: 999) <= 30 -> c.gold
                            else -> c.textPrimary
                        }
                        GoldCard(Modifier.weight(1f)) {
                            Column {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("证书剩余", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                                    // This uses the same 7-day threshold as certColor, so the
                                    // warning badge and the red number always appear together.
                                    if ((d.cert_days_left ?: 999) <= 7) {
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            "即将到期",
                                            color = c.up,
                                            fontSize = 9.sp,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                                // This checks cert_days_left for null directly, instead of using
                                // the 999 default, so an unknown value shows "--" rather than a
                                // number.
                                Text(
                                    text = if (d.cert_days_left == null) "--" else "${d.cert_days_left}",
                                    color = certColor,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                    style = monoNumberStyle,
                                )
                                Spacer(Modifier.height(6.dp))
                                // Both null and blank expiry strings show "--".
                                Text(
                                    text = "到期 ${if (d.cert_not_after.isNullOrBlank()) "--" else d.cert_not_after}",
                                    color = c.textSecondary,
                                    fontSize = 11.sp,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // When queried_at is null, the Text still renders with empty content, so the
                    // column layout stays the same.
                    Text(
                        text = d.queried_at?.let { "查询于 ${formatDateTime(it)}" } ?: "",
                        color = c.textSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }
        }
    }
}

/**
 * Draws one metric tile: a small label, a large gold monospaced value and a caption. The caller
 * supplies the modifier, so two tiles in a Row can share the width through weight.
 */
@Composable
private fun MetricCard(label: String, value: String, meta: String, modifier: Modifier = Modifier) {
    val c = Gold.current
    GoldCard(modifier) {
        Column {
            Text(label, color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Text(
                value,
                color = c.gold,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                style = monoNumberStyle,
            )
            Spacer(Modifier.height(6.dp))
            Text(meta, color = c.textSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ====================== 推送日志 ======================

@Composable
fun AdminPushLogsScreen(onBack: () -> Unit) {
    val container = appContainer()
    val vm: AdminPushLogsViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminPushLogsViewModel(container.profileRepo) }
    })
    val logs = vm.logs
    val page = vm.page
    val total = vm.total
    val loading = vm.loading
    val error = vm.error
    val snackbar = remember { SnackbarHostState() }
    val kw = remember { mutableStateOf("") }
    val firstLoad = remember { mutableStateOf(false) }

    // The first load asks for page 1. Refresh calls load() with no arguments, leaving the page and
    // keyword choice to the ViewModel's defaults.
    LaunchedEffect(Unit) { if (!firstLoad.value) { firstLoad.value = true; vm.load(1) } }
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it); vm.consumeError() } }

    AdminSubScaffold(title = "推送日志", onBack = onBack, onRefresh = { vm.load() }, snackbar = snackbar) {
        Column(Modifier.fillMaxSize()) {
            CompactSearchBar(
                value = kw.value,
                onValueChange = { kw.value = it },
                onSearch = { vm.load(1, kw.value) },
                placeholder = "搜索邮箱…",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
            when {
                // Loading with an empty list shows the spinner. An empty list that is not loading
                // shows the empty-state text. Once rows exist, they stay visible during a reload.
                loading && logs.isEmpty() -> Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { LoadingBox() }
                logs.isEmpty() -> Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { Text("暂无推送记录", color = Gold.current.textSecondary) }
                else -> {
                    val pageSize = vm.pageSize
                    // This is a ceiling division clamped to at least one page. For example, total
                    // 45 with pageSize 20 gives (45 + 19) / 20 = 3 pages, and total 0 gives 0,
                    // which becomes 1.
                    val pages = ((total + pageSize - 1) / vm.pageSize).coerceAtLeast(1)
                    LazyColumn(
                        Modifier.weight(1f),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Rows are keyed by id so Compose keeps each row's identity when a page
                        // reloads. Ids must therefore be unique within the list.
                        items(logs, key = { it.id }) { log -> PushLogCard(log) }
                        item {
                            // 分页：上一页 / 页码 / 下一页
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The previous and next buttons are disabled at the bounds, so
                                // load is never asked for page 0 or for a page past pages.
                                TextButton(onClick = { vm.load(page - 1) }, enabled = page > 1) { Text("上一页") }
                                Text("$page / $pages · 共 $total 条", color = Gold.current.textSecondary, fontSize = 11.sp)
                                TextButton(onClick = { vm.load(page + 1) }, enabled = page < pages) { Text("下一页") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PushLogCard(log: AdminPushLog) {
    val c = Gold.current
    // Each push record becomes one compact card: email and direction tag on top, then bank, prices
    // and send result, then the send time.
    GoldCard(Modifier.fillMaxWidth(), PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    log.email,
                    color = c.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Only the exact value "low" counts as a low-price alert. Any other alert_type,
                // including an unexpected one, is labeled as high price with c.up.
                val isLow = log.alert_type == "low"
                val tagColor = if (isLow) c.gold else c.up
                Text(
                    if (isLow) "低价" else "高价",
                    color = tagColor,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(tagColor.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(log.bank_name, color = c.textSecondary, fontSize = 11.sp)
                // Prices are shown with two decimals, so 612.5 becomes "¥612.50". This format call
                // uses the default locale, unlike fmtNum and fmtBytes, which fix Locale.CHINA.
                Text("触发 ¥${"%.2f".format(log.gold_price)}", color = c.textPrimary, fontSize = 11.sp)
                Text("阈值 ¥${"%.2f".format(log.threshold_price)}", color = c.textSecondary, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                // Only the status "sent" counts as success. Every other status string shows as
                // failure.
                val ok = log.status == "sent"
                Text(if (ok) "成功" else "失败", color = if (ok) c.gold else c.up, fontSize = 11.sp)
            }
            Text(formatDateTime(log.sent_at), color = c.textSecondary, fontSize = 11.sp)
        }
    }
}

// ====================== 故障补偿 ======================

internal val COMP_SCOPES = listOf(
    "single" to "指定用户",
    "active" to "活跃会员",
    "paid_expired" to "付费会员到期",
    "trial_expired" to "体验/免费时长到期",
    "never" to "从未开通会员",
    "all" to "全部用户",
)

/** 补偿邮件模板 */
internal fun compTemplate(key: String, days: Int): String = when (key) {
    "dup" -> "近期系统异常导致金价提醒邮件重复发送，打扰了您的正常使用，我们深表歉意。特赠送您 $days 天会员时长作为补偿，时长已自动到账，无需任何操作，感谢您的理解与支持。"
    "delay" -> "近期系统故障导致金价提醒推送延迟，可能影响您的及时决策，我们深表歉意。特赠送您 $days 天会员时长作为补偿，时长已自动到账，无需任何操作，感谢您的理解与支持。"
    "miss" -> "近期系统故障导致部分金价提醒邮件未能正常发送，可能影响您的及时决策，我们深表歉意。特赠送您 $days 天会员时长作为补偿，时长已自动到账，无需任何操作，感谢您的理解与支持。"
    else -> "近期系统调试维护期间部分功能出现异常，给您带来不便我们深表歉意。特赠送您 $days 天会员时长作为补偿，时长已自动到账，无需任何操作，感谢您的理解与支持。"
}

// Checks run in a fixed order (note, then days, then email) and stop at the first failure. Each
// failure posts one error and returns null, so no request is built. Days text that is not a number
// becomes 0 and fails the 1..3650 range. Email is sent only for "single" and is null for every
// other scope. Only a confirmed body applies; every other one is a dry run.
internal fun buildBody(
    daysText: MutableState<String>,
    note: MutableState<String>,
    model: AdminCompensationViewModel,
    scope: MutableState<String>,
    email: MutableState<String>,
    confirm: Boolean,
): AdminCompensationReq? {
    val d = daysText.value.toIntOrNull() ?: 0
    if (note.value.isBlank()) { model.postError("请先填写补偿说明"); return null }
    if (d < 1 || d > 3650) { model.postError("请输入 1~3650 的有效天数"); return null }
    // The email check only requires an "@" somewhere. For example, " a@b " passes, and the
    // surrounding spaces are removed when the request is built.
    if (scope.value == "single" && !email.value.contains("@")) {
        model.postError("请输入有效的用户邮箱"); return null
    }
    // The note is validated with isBlank but sent trimmed. Scope, days, note and email are passed
    // by position, and dry_run by name.
    return AdminCompensationReq(
        scope.value,
        d,
        note.value.trim(),
        if (scope.value == "single") email.value.trim() else null,
        dry_run = !confirm,
    )
}

@Composable
fun AdminCompensationScreen(onBack: () -> Unit) {
    val container = appContainer()
    val vm: AdminCompensationViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminCompensationViewModel(container.profileRepo) }
    })
    val logs = vm.logs
    val busy = vm.busy
    val error = vm.error
    val snackbar = remember { SnackbarHostState() }
    // Callbacks from the ViewModel are not suspending, so this scope is used to launch
    // showSnackbar. It is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val c = Gold.current

    // The form starts on the single-user scope with 3 days. These values are held with remember,
    // so they last only while the screen stays in composition.
    val compScope = remember { mutableStateOf("single") }
    val email = remember { mutableStateOf("") }
    val days = remember { mutableStateOf("3") }
    val note = remember { mutableStateOf("") }
    // Holds the response from the latest preview. It is displayed through its string form and is
    // not cleared when the form changes.
    val lastResult = remember { mutableStateOf<AdminCompensationResp?>(null) }
    val confirmVisible = remember { mutableStateOf(false) }
    val firstLoad = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { if (!firstLoad.value) { firstLoad.value = true; vm.loadLogs() } }
    LaunchedEffect(error) { error?.let { snackbar.showSnackbar(it); vm.consumeError() } }

    AdminSubScaffold(title = "故障补偿", onBack = onBack, onRefresh = { vm.loadLogs() }, snackbar = snackbar) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GoldCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("补偿范围", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                    CompensationScopeChips(c, compScope)
                    // The email field is hidden for other scopes, but its text is kept. buildBody
                    // ignores that text unless the scope is "single".
                    if (compScope.value == "single") {
                        OutlinedTextField(
                            value = email.value,
                            onValueChange = { email.value = it },
                            label = { Text("用户邮箱") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    OutlinedTextField(
                        value = days.value,
                        onValueChange = { days.value = it },
                        label = { Text("补偿天数") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    CompensationNoteFields(c, days, note)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Preview builds a dry-run body. If validation fails, buildBody has
                        // already posted an error and nothing is sent. Otherwise the summary
                        // callback stores its result for display below.
                        TextButton(
                            onClick = { buildBody(days, note, vm, compScope, email, confirm = false)?.let { vm.summary(it) { r -> lastResult.value = r } } },
                            enabled = !busy,
                        ) { Text("预览", color = c.gold) }
                        // This button only opens the dialog. Validation and sending wait until the
                        // dialog is confirmed.
                        Button(onClick = { confirmVisible.value = true }, enabled = !busy) { Text("发放补偿") }
                    }
                    lastResult.value?.let {
                        Text("预览：$it", color = c.textSecondary, fontSize = 11.sp)
                    }
                }
            }
            if (logs.isNotEmpty()) {
                Text("最近补偿记录", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                logs.forEach { CompensationLogRow(it) }
            }
        }
    }

    // confirmDays is parsed separately for the dialog text only. Text that is not a number shows
    // "0 天" here, and confirming then fails the range check in buildBody.
    if (confirmVisible.value) {
        val confirmDays = days.value.toIntOrNull() ?: 0
        // Shows the scope's label in the dialog, falling back to the raw key if it has none.
        val scopeLabel = COMP_SCOPES.firstOrNull { it.first == compScope.value }?.second ?: compScope.value
        AlertDialog(
            onDismissRequest = { confirmVisible.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmVisible.value = false
                    buildBody(days, note, vm, compScope, email, confirm = true)?.let {
                        vm.send(it) { r ->
                            if (r is ApiResult.Success) {
                                scope.launch { snackbar.showSnackbar("补偿已发放") }
                                vm.loadLogs() // 刷新最近补偿记录
                            }
                        }
                    }
                }) { Text("确认", color = c.gold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmVisible.value = false }) { Text("取消", color = c.textSecondary) }
            },
            title = { Text("确认发放", color = c.textPrimary) },
            text = { Text("将向「$scopeLabel」发放 ${confirmDays} 天会员时长并发送说明邮件，确定吗？", color = c.textPrimary) },
            containerColor = c.card,
        )
    }
}

@Composable
internal fun CompensationLogRow(log: AdminCompensationLog) {
    val c = Gold.current
    // Renders one past grant as a tinted block: scope and days with the time, then target count
    // and email tally, then the note if there is one.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(c.cardAlt)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Scope keys missing from COMP_SCOPES are shown as the raw key.
            val label = COMP_SCOPES.firstOrNull { it.first == log.scope }?.second ?: log.scope
            Text(
                "$label · ${log.days}天",
                color = c.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Text(formatDateTime(log.created_at), color = c.textSecondary, fontSize = 11.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("目标 ${log.target_count} 人", color = c.textSecondary, fontSize = 11.sp)
            // The denominator is sent plus failed, so 8 sent and 2 failed shows "邮件 8/10".
            Text("邮件 ${log.email_sent}/${log.email_sent + log.email_failed}", color = c.textSecondary, fontSize = 11.sp)
        }
        // A null or blank note adds no line. A long note is cut to two lines with an ellipsis.
        log.note?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                color = c.textSecondary,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shows whole numbers without decimals and everything else with one decimal. For example, 42.0
 * becomes "42", 42.36 becomes "42.4", and NaN or infinity becomes "--".
 */
private fun fmtNum(n: Double): String {
    if (!n.isInfinite() && !n.isNaN()) {
        val l = n.toLong()
        // toLong clamps values outside the Long range, so a huge number such as 1e20 fails the
        // equality check and is printed with "%.1f".
        return if (n == l.toDouble()) l.toString() else String.format(Locale.CHINA, "%.1f", n)
    }
    return "--"
}

/**
 * Uses binary units. For example, 3221225472 becomes "3.0 GB", 524288000 becomes "500 MB" with no
 * decimals, and anything below one MB, including negative values, is printed as raw bytes.
 */
private fun fmtBytes(n: Long): String = when {
    n >= 1073741824L -> String.format(Locale.CHINA, "%.1f GB", n / 1073741824.0)
    n >= 1048576L -> String.format(Locale.CHINA, "%.0f MB", n / 1048576.0)
    else -> "$n B"
}
