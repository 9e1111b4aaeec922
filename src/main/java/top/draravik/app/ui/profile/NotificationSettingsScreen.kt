/*
 * Draws the notification settings screen and turns the app price-alert switch into a stored flag
 * plus background work. The email row is always shown on and cannot be changed. The app switch is
 * drawn from the flag stored in tokenStore, and each tap goes through setAppNotify. setAppNotify
 * either asks for the notification permission, in which case the launcher callback saves the
 * user's answer as the flag, or it saves the flag directly and starts or stops the watcher,
 * foreground service and scheduler. Turning alerts on, and tapping the battery row, both call
 * requestIgnoreBattery.
 */
package top.draravik.app.ui.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.notify.AlertNotificationHelper
import top.draravik.app.notify.AlertScheduler
import top.draravik.app.notify.PriceAlertService
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.EmailReceiveHint
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold

/**
 * 通知设置 — 邮件（始终开启，不可关闭）+ 邮件说明 + App 价格提醒 + 后台运行保障。
 */
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    val container = appContainer()
    val context = LocalContext.current
    // The permission callback and setAppNotify both launch their flag writes in this scope. The
    // scope belongs to this composable and lasts as long as it stays in composition.
    val scope = rememberCoroutineScope()
    // App 推送提醒：开启 = 请求通知权限 + 启动本地常驻轮询
    val appNotifyEnabled by container.tokenStore.appNotifyEnabledFlow
        .collectAsState(initial = true)
    val gold = Gold.current
    // 权限弹窗授予后再真正落地开关
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> scope.launch { container.tokenStore.saveAppNotifyEnabled(granted) } }

    // padding(inner) is applied before verticalScroll so the scrolling content starts below the
    // top bar, and the 16/12 dp padding is then applied inside the scroll.
    Scaffold(
        containerColor = gold.bg,
        topBar = { ProfileTopBar("通知提醒", onBack) },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(gold.bg)
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The three blocks enter one after another, with delays of 0, 50 and 90 ms.
            Column(modifier = Modifier.enterSlideFade(delayMillis = 0)) {
                ProfileSectionTitle("邮件")
                ProfileGroup {
                    ProfileSettingRow(
                        title = "邮件提醒",
                        subtitle = "价格触及预警时始终发送，不可关闭",
                        icon = Icons.Filled.Email,
                        tint = gold.textSecondary,
                    ) {
                        // With onCheckedChange set to null and enabled set to false, this switch
                        // is display only. The disabled checked colors, including the track at
                        // 0.55 alpha, keep it looking on.
                        Switch(
                            checked = true,
                            onCheckedChange = null,
                            enabled = false,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = gold.onGold,
                                checkedTrackColor = gold.gold,
                                disabledCheckedTrackColor = gold.gold.copy(alpha = 0.55f),
                                disabledCheckedThumbColor = gold.onGold,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The email hint is placed inside the email block, after an 8 dp gap, so it
                // animates together with that group.
                EmailReceiveHint()
            }

            Column(modifier = Modifier.enterSlideFade(delayMillis = 50)) {
                ProfileSectionTitle("手机通知")
                ProfileGroup {
                    ProfileSettingRow(
                        title = "App 价格提醒",
                        subtitle = "后台监控金价并弹出系统通知，与邮件并行",
                        icon = Icons.Filled.PhoneAndroid,
                        tint = gold.gold,
                    ) {
                        // checked reads the stored flow, not local state, so a tap does not move
                        // the switch by itself. It moves only when the store emits a new value.
                        // Until the first emission the switch shows on, because collectAsState
                        // starts from true.
                        Switch(
                            checked = appNotifyEnabled,
                            onCheckedChange = { on ->
                                setAppNotify(context, permLauncher, container, scope, on)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = gold.onGold,
                                checkedTrackColor = gold.gold,
                                uncheckedThumbColor = gold.textSecondary,
                                uncheckedTrackColor = gold.cardAlt,
                                uncheckedBorderColor = gold.border,
                            ),
                        )
                    }
                    // This row has no switch of its own. A tap calls requestIgnoreBattery, which
                    // does nothing if the app is already exempt from battery optimization.
                    ProfileSettingRow(
                        title = "后台运行保障",
                        subtitle = "设为耗电不受限，否则系统会冻住定时取信（vivo/小米必开）",
                        icon = Icons.Filled.BatterySaver,
                        tint = gold.textSecondary,
                        showChevron = true,
                        onClick = { requestIgnoreBattery(context) },
                    )
                }
            }

            // This is a fixed explanatory text and does not depend on any state.
            Text(
                text = "触达判定在服务器完成（和邮件同一时刻）。手机即使被系统杀掉，也会定时醒来弹出通知。顶部「金价监控中」图标有没有都不影响投递。请务必打开系统通知权限，并把本应用设为耗电不受限。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)
                    .enterSlideFade(delayMillis = 90),
                color = gold.textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The new switch value takes one of three paths. When turning on, on Android 13 or later, without
 * POST_NOTIFICATIONS: launch the permission dialog and stop. When turning on in any other case:
 * save true, then start all the alert machinery. When turning off: save false, then cancel the
 * schedule and stop the service. Below Android 13 the permission check is skipped, because
 * notifications are not a runtime permission there.
 */
private fun setAppNotify(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    container: AppContainer,
    scope: CoroutineScope,
    on: Boolean,
) {
    // Android 13+ 先申请通知权限；已授予则直接启动常驻轮询
    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
    ) {
        permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Returning here skips the save below, so the switch stays off until the dialog answers.
        return
    }
    // Undispatched, so the store's cached flag changes before the service below reads it; the
    // switch follows the stored flow, so it flips only once this write lands.
    scope.launch(start = CoroutineStart.UNDISPATCHED) { container.tokenStore.saveAppNotifyEnabled(on) }
    // The channel is created before the service and schedule start, because from Android 8 a
    // notification can only be posted to an existing channel.
    if (on) {
        AlertNotificationHelper.ensureChannel(context)
        // 主进程常驻（兜底 FGS）+ 后台心跳兜底（被杀也醒来弹通知）
        container.startPriceAlertWatcher()
        PriceAlertService.start(context)
        AlertScheduler.schedule(context)
        // 已开启 → 顺手把后台保障也走一遍（设为耗电不受限，防 OEM 杀进程）
        requestIgnoreBattery(context)
    } else {
        // On the off path, the scheduled wake-ups are cancelled first and then the service is
        // stopped.
        AlertScheduler.cancel(context)
        PriceAlertService.stop(context)
    }
}

/**
 * 申请“忽略电池优化”：把本应用设为耗电不受限，防 OEM（vivo/小米/华为）杀后台导致
 * 定时取信被冻。已是白名单则不弹；走 ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS 直接
 * 给一个“允许”弹窗；部分机型不支持则兜底跳电池优化设置页手动关。
 */
private fun requestIgnoreBattery(context: Context) {
    // getSystemService can return null. Then the safe-call result is null, which is not equal to
    // true, so the code goes on to the request.
    val pm = context.getSystemService(PowerManager::class.java)
    if (pm?.isIgnoringBatteryOptimizations(context.packageName) == true) return
    try {
        // The package: URI names this app, so the system dialog asks about this app only. NEW_TASK
        // lets the intent start even when the context is not an Activity.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        ).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no activity handles this action, startActivity throws, and the catch below opens the
        // general settings page instead.
        context.startActivity(intent)
    } catch (_: Exception) {
        // 部分机型不支持该 action → 兜底打开统一电池优化设置页，让用户手动设不受限
        try {
            // This fallback opens the list of all apps, where the user sets the exemption by hand.
            // A second failure is swallowed, so a tap never crashes the screen.
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) { /* 忽略 */ }
    }
}
