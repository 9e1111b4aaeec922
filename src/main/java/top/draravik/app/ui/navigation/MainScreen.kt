/*
 * Hosts the signed-in shell: a Scaffold whose bottom NavigationBar and Crossfade content area are
 * both driven by one selected tab index, with TABS order matching the Crossfade when-branches (0
 * market, 1 alerts, 2 holdings, 3 profile). Three effects run beside the UI. One watches the token
 * flow and calls onLogout on null. One checks for updates each time the lifecycle reaches STARTED
 * and stores any result in promptedUpdate, which shows the dialog. One prepares notifications
 * whenever the in-app switch is on. Cross-tab jumps set openProfileRoute before switching to tab
 * 3, and ProfileTab clears it once used.
 */
package top.draravik.app.ui.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddAlert
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.ui.appContainer
import top.draravik.app.data.update.UpdateChecker
import top.draravik.app.data.update.UpdateInstaller
import top.draravik.app.notify.AlertNotificationHelper
import top.draravik.app.ui.alerts.AlertsScreen
import top.draravik.app.ui.components.UpdateAvailableDialog
import top.draravik.app.ui.holdings.HoldingsScreen
import top.draravik.app.ui.market.MarketScreen
import top.draravik.app.ui.profile.ProfileTab
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.MotionTokens

// 主界面：底部四个 Tab + 内容区，附带登录失效跳转、版本检查与通知权限申请。
@Composable
fun MainScreen(onLogout: () -> Unit) {
    // c is the Gold palette, used for the bar, indicator and content background colors below.
    val c = Gold.current
    val ctx = LocalContext.current
    // The container supplies tokenStore (token and notification switch flows) and appUpdateRepo
    // (update checks), and is passed whole to UpdateInstaller.
    val appContainer = appContainer()
    // This scope belongs to MainScreen rather than the dialog, so the install coroutine launched
    // from onUpdate keeps running after promptedUpdate is cleared and the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()

    // 应用内通知提醒开关；默认开启，重新打开时由下方 LaunchedEffect 补建通道/申请权限。
    val appNotifyEnabled by appContainer.tokenStore.appNotifyEnabledFlow.collectAsState(initial = true)

    // Index into TABS; rememberSaveable keeps it across rotation, which matters because rotating
    // on tab 0 toggles the bar.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // 一次性跳转目标：由更新弹窗设置，切到“我的”后打开对应页面。
    var openProfileRoute by rememberSaveable { mutableStateOf<String?>(null) }
    // Non-null shows UpdateAvailableDialog; kept with plain remember, so it is not restored after
    // the activity is recreated.
    var promptedUpdate by remember { mutableStateOf<AppVersionInfo?>(null) }
    // 行情页选中且横屏时隐藏底部导航栏；其余 Tab / 竖屏下底栏照常。
    val isLandscape =
        LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
    // Example: selected 0 in landscape gives false and the bar slides out, while selected 2 in
    // landscape gives true and it stays.
    val showBottomBar = !(selected == 0 && isLandscape)
    // 通知权限申请结果回调：同意后建通知渠道。
    val notifyPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) AlertNotificationHelper.ensureChannel(ctx) }

    // token 为空（未登录 / 已失效）时回到登录页
    LaunchedEffect(Unit) {
        // The collect runs for as long as MainScreen is composed, so a token cleared at any later
        // point, not only at start, triggers onLogout.
        appContainer.tokenStore.tokenFlow.collect { token ->
            if (token == null) onLogout()
        }
    }

    // 每次进入 STARTED 时检查新版本，回到前台也会再查一次。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the loop restarts only if a different owner is provided.
    LaunchedEffect(lifecycleOwner) {
        // Lives inside the effect, so it survives repeated STARTED cycles but resets to 0 if the
        // effect restarts.
        var lastCheckAt = 0L
        // The block starts each time the lifecycle reaches STARTED and is cancelled when it drops
        // below, so a check still running when the app goes to background is abandoned and rerun
        // on return.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // A fresh UpdateChecker is built per cycle; the previous prompt time is handed in as
            // lastPromptedAtEpochMillis.
            val info = UpdateChecker(appContainer.appUpdateRepo).checkIfAvailable(
                lastPromptedAtEpochMillis = lastCheckAt,
            )
            // Only a found update advances the timestamp; a null result keeps the previous value
            // for the next cycle.
            if (info != null) lastCheckAt = info.fetchedAtEpochMillis
            // Assigned even when null, so a check that finds nothing also dismisses a dialog left
            // open from an earlier cycle.
            promptedUpdate = info
        }
    }

    // 开启通知时确保通知渠道；Android 13+ 未授予 POST_NOTIFICATIONS 时先申请（同意后在回调里再建渠道）。
    // 通知开关关闭时整段跳过。
    LaunchedEffect(appNotifyEnabled) {
        // Turning the switch off returns here without touching the channel or the permission.
        if (!appNotifyEnabled) return@LaunchedEffect
        // From API 33 (TIRAMISU) POST_NOTIFICATIONS is a runtime permission and must be checked
        // before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            // If denied, the launcher shows the system prompt and the channel is created in its
            // callback only on grant; a refusal leaves it uncreated.
            if (granted) AlertNotificationHelper.ensureChannel(ctx)
            else notifyPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below API 33 the permission is granted at install, so the channel is created
            // directly.
            AlertNotificationHelper.ensureChannel(ctx)
        }
    }

    // Zero contentWindowInsets means the padding passed to the content comes only from the bottom
    // bar, so it shrinks when the bar is hidden.
    Scaffold(
        bottomBar = {
            // 底栏随横/竖屏切换滑入/滑出并淡入淡出。
            AnimatedVisibility(
                visible = showBottomBar,
                enter = slideInVertically(
                    initialOffsetY = { it },
                    animationSpec = tween(200, easing = MotionTokens.easeOut),
                ) + fadeIn(tween(200)),
                exit = slideOutVertically(
                    targetOffsetY = { it },
                    animationSpec = tween(200, easing = MotionTokens.easeOut),
                ) + fadeOut(tween(200)),
            ) {
                // The container uses the same 35%-alpha borderDim as the selected indicator below.
                NavigationBar(
                    containerColor = c.borderDim.copy(0.35f),
                    tonalElevation = 0.dp,
                ) {
                    // index is the position in TABS and doubles as the value of selected, so
                    // reordering TABS changes which screen each item opens.
                    TABS.forEachIndexed { index, tab ->
                        NavigationBarItem(
                            selected = selected == index,
                            onClick = { selected = index },
                            icon = {
                                AnimatedTabIcon(
                                    selected = selected == index,
                                    anim = tab.anim,
                                    icon = tab.icon,
                                    contentDescription = tab.title,
                                )
                            },
                            label = {
                                Text(
                                    tab.title,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (selected == index) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            },
                            alwaysShowLabel = true,
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = c.primary,
                                selectedTextColor = c.primary,
                                unselectedIconColor = c.onSurfaceDim,
                                unselectedTextColor = c.onSurfaceDim,
                                indicatorColor = c.borderDim.copy(0.35f),
                            ),
                        )
                    }
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(
            Modifier
                .background(c.bg)
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Tab 切换用中性淡入淡出，140ms。
            Crossfade(
                targetState = selected,
                animationSpec = tween(MotionTokens.TabCrossfadeMs, easing = MotionTokens.easeOut),
                label = "mainTab",
            ) { idx ->
                when (idx) {
                    // Both routes to membership set the route first, then switch to tab 3, so
                    // ProfileTab sees it on its first composition.
                    0 -> MarketScreen(
                        onOpenMembership = { openProfileRoute = "profile_membership"; selected = 3 },
                        onOpenHoldings = { selected = 2 },
                    )
                    // Recharge from alerts uses the same membership route as the market screen.
                    1 -> AlertsScreen(onGoRecharge = { openProfileRoute = "profile_membership"; selected = 3 })
                    // Holdings takes no navigation callbacks.
                    2 -> HoldingsScreen()
                    // ProfileTab receives the pending route and calls onOpenRouteConsumed to clear
                    // it, so it opens only once.
                    3 -> ProfileTab(
                        onLogout = onLogout,
                        openRoute = openProfileRoute,
                        onOpenRouteConsumed = { openProfileRoute = null },
                    )
                }
            }
        }
        // onOpen sets the route before switching to tab 3, so ProfileTab sees the request on
        // arrival. onUpdate copies versionCode before clearing promptedUpdate.
        promptedUpdate?.let { update ->
            UpdateAvailableDialog(
                update = update,
                onOpen = {
                    promptedUpdate = null
                    openProfileRoute = "profile_about"
                    selected = 3
                },
                onUpdate = {
                    val versionCode = update.versionCode
                    promptedUpdate = null
                    scope.launch { UpdateInstaller(appContainer).start(versionCode) }
                },
            )
        }
    }
}

// Tab 图标：选中时按 anim 播放一次入场动画（graphicsLayer 变换），取消选中时复位到默认值。
@Composable
private fun AnimatedTabIcon(
    selected: Boolean,
    anim: TabAnim,
    icon: ImageVector,
    contentDescription: String,
) {
    // These four Animatables persist across selection changes; each tab's icon owns its own set.
    val rotationZ = remember { Animatable(0f) }
    val scaleX = remember { Animatable(1f) }
    val scaleY = remember { Animatable(1f) }
    val translationY = remember { Animatable(0f) }
    // Changing selected cancels any running animation and starts this block again.
    LaunchedEffect(selected) {
        // Snapping, not animating, means a deselect mid-animation leaves no leftover rotation or
        // scale.
        if (!selected) {
            rotationZ.snapTo(0f)
            scaleX.snapTo(1f)
            scaleY.snapTo(1f)
            translationY.snapTo(0f)
            return@LaunchedEffect
        }
        when (anim) {
            TabAnim.Bell -> {
                // 铃铛轻摇：rotationZ 先转到 -10（120ms），再弹回 0
                rotationZ.animateTo(-10f, tween(120, easing = FastOutSlowInEasing))
                rotationZ.animateTo(0f, MotionTokens.settleSpring())
            }
            // The four animateTo calls run one after another in this coroutine. Example: the icon
            // rises to -3 over 120ms, then grows to 1.08 over another 120ms while raised, then
            // springs down, then springs back to scale 1.
            TabAnim.Chart -> {
                // 图表上行脉冲：上移 3 并放大到 1.08，再弹回原位
                translationY.animateTo(-3f, tween(120, easing = FastOutSlowInEasing))
                // scaleX also feeds scaleY for this tab, so the pulse is uniform on both axes.
                scaleX.animateTo(1.08f, tween(120, easing = FastOutSlowInEasing))
                translationY.animateTo(0f, MotionTokens.settleSpring())
                scaleX.animateTo(1f, MotionTokens.settleSpring())
            }
            TabAnim.Briefcase -> {
                // 包压扁：scaleY 1→0.88→1，120ms
                scaleY.animateTo(0.88f, tween(120, easing = FastOutSlowInEasing))
                // Only the briefcase reads scaleY, so this animatable has no visible effect on
                // other tabs.
                scaleY.animateTo(1f, MotionTokens.settleSpring())
            }
            TabAnim.Profile -> {
                // 档案盖章：scale 1→0.94→1，120ms
                scaleX.animateTo(0.94f, tween(120, easing = FastOutSlowInEasing))
                // Because scaleY mirrors scaleX here, the stamp shrinks both axes to 0.94.
                scaleX.animateTo(1f, MotionTokens.settleSpring())
            }
        }
    }
    // Size stays fixed at 24dp; the layer transforms only change drawing, so the bar layout does
    // not shift while animating.
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier
            .size(24.dp)
            .graphicsLayer {
                // Reading the values inside the graphicsLayer lambda updates only the layer on
                // each frame instead of recomposing the icon.
                this.rotationZ = rotationZ.value
                this.scaleX = scaleX.value
                // 只有公文包单独压扁 Y 轴，其余 Tab 两轴同比缩放
                this.scaleY = if (anim == TabAnim.Briefcase) scaleY.value else scaleX.value
                // Layer translation is in pixels, so -3f moves the chart icon by three pixels, not
                // three dp.
                this.translationY = translationY.value
                // 铃铛绕靠上的位置旋转，更像摇摆
                if (anim == TabAnim.Bell) {
                    // The pivot sits centered horizontally and 15% down from the top, about 3.6dp
                    // on a 24dp icon; other tabs keep the default center pivot.
                    this.transformOrigin = TransformOrigin(0.5f, 0.15f)
                }
            },
    )
}

// 每个 Tab 的标题、图标与选中时的入场动效
private val TABS = listOf(
    TabItem("行情", Icons.AutoMirrored.Filled.ShowChart, TabAnim.Chart),
    TabItem("预警", Icons.Filled.AddAlert, TabAnim.Bell),
    TabItem("持仓", Icons.Filled.WorkOutline, TabAnim.Briefcase),
    TabItem("我的", Icons.Filled.AccountCircle, TabAnim.Profile),
)
