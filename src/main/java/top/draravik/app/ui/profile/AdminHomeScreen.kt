/*
 * Two admin screens built on AdminSettingsViewModel. The home page shows a stats strip and a menu
 * that hands route constants to onOpenRoute. The revenue page shows the same stats in detail. Both
 * read vm.stats, but home starts vm.load() while revenue starts vm.loadStats(), and only revenue
 * reads the loading and error flows. AdminStatCell draws one figure with its label under it and is
 * used by both pages.
 */
package top.draravik.app.ui.profile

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.monoNumberStyle

// ====================== 管理后台首页 ======================

@Composable
fun AdminHomeScreen(onBack: () -> Unit, onOpenRoute: (String) -> Unit) {
    val c = Gold.current
    val container = appContainer()
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner if one
    // exists, so the initializer runs only when no instance exists yet.
    val vm: AdminSettingsViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminSettingsViewModel(container.profileRepo) }
    })
    // collectAsState recomposes this screen whenever the stats flow emits.
    val stats by vm.stats.collectAsState()

    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The column adds inner padding before verticalScroll, so the scrolling area starts below the
    // top bar. The horizontal padding comes after the scroll, so it applies to the scrolled
    // content.
    Scaffold(
        topBar = { ProfileTopBar("管理员", onBack) },
        containerColor = c.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            // Until stats arrive (or when they fail) every figure shows "--".
            val s = stats
            // Four cells with weight(1f) split the row into equal quarters whatever the text
            // length.
            ProfileGroup(contentPadding = PaddingValues(vertical = 14.dp)) {
                Row(Modifier.fillMaxWidth()) {
                    AdminStatCell("用户", s?.total_users?.toString() ?: "--", Modifier.weight(1f))
                    AdminStatCell("会员", s?.active_subscriptions?.toString() ?: "--", Modifier.weight(1f))
                    AdminStatCell("今日预警", s?.today_alerts?.toString() ?: "--", Modifier.weight(1f))
                    // The ¥ prefix and fmtPrice are applied only when stats exist; otherwise the
                    // cell shows "--" like the others.
                    AdminStatCell("今日收入", s?.let { "¥${fmtPrice(it.today_revenue)}" } ?: "--", Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(20.dp))
            ProfileSectionTitle("管理")
            ProfileGroup {
                // Each row sends a ProfileRoutes constant to onOpenRoute. Navigation itself
                // happens in the caller.
                ProfileSettingRow("营收统计", subtitle = "收入、用户与今日预警", icon = Icons.Filled.BarChart, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_REVENUE) })
                ProfileSettingRow("用户管理", subtitle = "搜索、延长会员、发送体验、删除", icon = Icons.Filled.People, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_USERS) })
                ProfileSettingRow("客服会话", subtitle = "用户反馈与回复", icon = Icons.Filled.SupportAgent, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_SUPPORT) })
                ProfileSettingRow("卡密发货", subtitle = "库存、取卡与批量补货", icon = Icons.Filled.VpnKey, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_KEYS) })
                ProfileSettingRow("故障补偿", subtitle = "按范围发放会员时长", icon = Icons.Filled.CardGiftcard, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_COMPENSATION) })
                ProfileSettingRow("推送日志", subtitle = "预警邮件的发送记录", icon = Icons.Filled.Notifications, showChevron = true,
                    onClick = { onOpenRoute(ProfileRoutes.ADMIN_PUSH_LOGS) })
                // The last row turns off its divider so the group ends without a trailing line.
                ProfileSettingRow("服务器状态", subtitle = "CPU、内存、磁盘与证书", icon = Icons.Filled.Dns, showChevron = true,
                    showDivider = false, onClick = { onOpenRoute(ProfileRoutes.ADMIN_SYSTEM) })
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

// ====================== 营收统计 ======================

@Composable
fun AdminRevenueScreen(onBack: () -> Unit) {
    val c = Gold.current
    val container = appContainer()
    val vm: AdminSettingsViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminSettingsViewModel(container.profileRepo) }
    })
    val stats by vm.stats.collectAsState()
    val loading by vm.statsLoading.collectAsState()
    val error by vm.statsError.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // Only loadStats runs here; the rest of what home's load() fetches is not requested on this
    // page.
    LaunchedEffect(Unit) { vm.loadStats() }

    AdminSubScaffold(title = "营收统计", onBack = onBack, onRefresh = { vm.loadStats() }, snackbar = snackbar) {
        val s = stats
        // Existing stats win over loading and error: during a refresh the old figures stay on
        // screen with no spinner. A spinner or error appears only while stats is null.
        when {
            s == null && loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingBox() }
            s == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // With no data and no error message the fallback text is shown, and the retry
                // starts loadStats again.
                ErrorRetry(error ?: "暂无数据") { vm.loadStats() }
            }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Card with total revenue in large gold type, then today, 7-day and month figures
                // in equal-width cells.
                GoldCard(Modifier.fillMaxWidth()) {
                    Column {
                        Text("累计收入", color = c.textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "¥${fmtPrice(s.revenue.total)}",
                            color = c.gold,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            style = monoNumberStyle,
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(Modifier.fillMaxWidth()) {
                            AdminStatCell("今日", "¥${fmtPrice(s.revenue.today)}", Modifier.weight(1f))
                            AdminStatCell("近 7 天", "¥${fmtPrice(s.revenue.week)}", Modifier.weight(1f))
                            AdminStatCell("本月", "¥${fmtPrice(s.revenue.month)}", Modifier.weight(1f))
                        }
                    }
                }
                // User, member and alert counts come from the same stats object as the revenue
                // card, so both cards describe one response.
                GoldCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth()) {
                        AdminStatCell("用户总数", s.total_users.toString(), Modifier.weight(1f))
                        AdminStatCell("生效会员", s.active_subscriptions.toString(), Modifier.weight(1f))
                        AdminStatCell("今日预警", s.today_alerts.toString(), Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier is applied to the column, which is how the rows pass weight(1f) in.
 */
@Composable
private fun AdminStatCell(label: String, value: String, modifier: Modifier = Modifier) {
    val c = Gold.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // maxLines = 1 keeps a long figure from wrapping, so cells in a row stay the same height.
        Text(
            value,
            color = c.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            style = monoNumberStyle,
            maxLines = 1,
        )
        Spacer(Modifier.height(4.dp))
        Text(label, color = c.textSecondary, fontSize = 11.sp)
    }
}
