/*
 * Builds the settings page and the shared pieces its rows use. SettingsScreen turns each
 * tokenStore preference flow into Compose state and passes that state, the coroutine scope and the
 * snackbar to per-section row builders. promptBiometric wraps BiometricHelper around a
 * caller-owned unlocking flag. SettingPickerButton owns a dropdown's open state and hands the menu
 * lambda a dismiss callback. StaggerMenuItem fades each menu row in after a delay that grows with
 * its index.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BiometricHelper

/**
 * 设置页：安全与显示 / 行情 / 通知栏 / 其他 / 退出登录。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenAbout: () -> Unit = {},
) {
    // The container's tokenStore backs every row below. c is read once from Gold.current and
    // handed to each section.
    val container = appContainer()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val c = Gold.current

    // Each initial value is what the rows show until the flow first emits. The unlock switch
    // starts at false and the color mode at "red_up". The two bank values are instead seeded from
    // the store's current value.
    val unlockEnabled = container.tokenStore.appUnlockFlow.collectAsState(initial = false)
    val colorMode = container.tokenStore.priceColorModeFlow.collectAsState(initial = "red_up")
    val defaultBank = container.tokenStore.defaultMarketBankFlow.collectAsState(
        initial = container.tokenStore.currentDefaultMarketBank,
    )
    val monitorOngoing = container.tokenStore.monitorOngoingFlow.collectAsState(initial = true)
    val monitorLivePrice = container.tokenStore.monitorLivePriceFlow.collectAsState(initial = false)
    val monitorBank = container.tokenStore.monitorBankFlow.collectAsState(
        initial = container.tokenStore.currentMonitorBank,
    )
    // The flag is remembered here so it survives recomposition and can be shared. promptBiometric
    // sets it while a fingerprint prompt is open.
    val unlocking = remember { mutableStateOf(false) }

    // One color set serves the switches in both the security section and the notification-bar
    // section.
    val switchColors = SwitchDefaults.colors(
        checkedThumbColor = c.onGold,
        checkedTrackColor = c.gold,
        uncheckedThumbColor = c.textSecondary,
        uncheckedTrackColor = c.cardAlt,
        uncheckedBorderColor = c.border,
    )

    // padding(inner) is applied before verticalScroll, so the scrolling area starts below the top
    // bar. The second padding insets the content inside the scroll.
    Scaffold(
        topBar = { ProfileTopBar(title = "设置", onBack = onBack) },
        snackbarHost = { TopSnackbarHost(snackbar) },
        containerColor = c.bg,
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .background(c.bg)
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Enter delays rise 0, 50, 80 and 95, then 110 for logout, so the blocks appear top to
            // bottom.
            Column(Modifier.enterSlideFade(delayMillis = 0)) {
                ProfileSectionTitle("安全与显示")
                // The builder's result is invoked with ProfileGroup's receiver (this), so its rows
                // are emitted inside the group.
                ProfileGroup { SecurityDisplayRowsContent(context, scope, container, switchColors, unlockEnabled, unlocking, snackbar, colorMode, c)(this) }
            }
            Column(Modifier.enterSlideFade(delayMillis = 50)) {
                ProfileSectionTitle("行情")
                // This builder returns an object whose Content is called within that object's
                // scope via with.
                ProfileGroup { with(DefaultBankRowContent(defaultBank, scope, container, snackbar, c)) { Content() } }
            }
            Column(Modifier.enterSlideFade(delayMillis = 80)) {
                ProfileSectionTitle("通知栏")
                // Receives both monitor switches' state and the monitor bank, plus context and
                // scope for the changes it makes.
                ProfileGroup { NotificationBarRowsContent(scope, container, context, switchColors, monitorOngoing, monitorLivePrice, monitorBank, c)(this) }
            }
            Column(Modifier.enterSlideFade(delayMillis = 95)) {
                ProfileSectionTitle("其他")
                // Its only input is onOpenAbout, which by default does nothing.
                ProfileGroup { AboutRowContent(onOpenAbout)(this) }
            }

            // 退出登录：up 色描边
            Box(
                Modifier
                    .fillMaxWidth()
                    .enterSlideFade(delayMillis = 110)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.card)
                    .border(1.dp, c.up.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                    .pressScale { scope.launch { logoutAndLeave(container, onLogout) } }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A tap on the enclosing box launches logoutAndLeave in the screen scope with
                // onLogout. Clip precedes background and border, so both follow the 14dp corners.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = c.up,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("退出登录", color = c.up, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Adds 8dp under the logout button on top of the column's 12dp bottom padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** 调起指纹验证；无法验证时提示原因，成功后复位解锁中状态并回调，失败时复位并提示错误，取消时仅复位。 */
internal fun promptBiometric(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    unlocking: MutableState<Boolean>,
    title: String,
    onSuccess: () -> Unit,
) {
    // authenticate needs a FragmentActivity. If the context is not one, a snackbar explains why,
    // launched in scope because showSnackbar suspends.
    val activity = context as? FragmentActivity
    if (activity == null) {
        scope.launch { snackbar.showSnackbar("当前页面无法调起指纹验证") }
        return
    }
    // Both early returns happen before the flag is set, so it never stays true when no prompt
    // opens.
    if (!BiometricHelper.canAuthenticate(context)) {
        scope.launch { snackbar.showSnackbar(BiometricHelper.statusLabel(context)) }
        return
    }
    // The flag goes true just before the prompt opens. Each of the three callbacks sets it back to
    // false, and only success runs onSuccess.
    unlocking.value = true
    BiometricHelper.authenticate(
        activity,
        title = title,
        subtitle = "请验证指纹",
        onSuccess = { unlocking.value = false; onSuccess() },
        onError = { msg -> unlocking.value = false; scope.launch { snackbar.showSnackbar(msg) } },
        onCancel = { unlocking.value = false },
    )
}

/** 圆角按钮 + 下拉菜单：cardAlt 底、细边、标题文本与下箭头；点击展开菜单，箭头随展开旋转。 */
@Composable
internal fun SettingPickerButton(
    title: String,
    menu: @Composable (expanded: Boolean, dismiss: () -> Unit) -> Unit,
) {
    val c = Gold.current
    // Plain remembered state. It is set true by a press and false by dismissal or by the menu's
    // dismiss callback.
    var expanded by remember { mutableStateOf(false) }
    // Follows expanded: the arrow turns from 0° to 180° over 220ms when the menu opens and back
    // when it closes.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "settingPickerArrow",
    )
    Box {
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(c.cardAlt)
                .border(1.dp, c.border, RoundedCornerShape(8.dp))
                .pressScale { expanded = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .size(18.dp)
                    .graphicsLayer { rotationZ = arrowRotation },
                tint = c.gold,
            )
        }
        // The border uses the same 16dp shape as the menu so the outline follows its corners. With
        // tonal elevation at 0, only the 12dp shadow sets the menu apart.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier
                .width(200.dp)
                .border(1.dp, c.border, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            containerColor = c.card,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            // The menu gets the current open state and a callback that closes it.
            menu(expanded) { expanded = false }
        }
    }
}

/**
 * Renders one dropdown row that fades and slides into place, with a tinted background and check
 * mark when selected. Later indices start later, giving a cascade.
 */
@Composable
internal fun StaggerMenuItem(
    index: Int,
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Gold.current
    val shown = remember { mutableStateOf(false) }
    // Runs once each time the row enters composition. Index 3 waits 3 × 35 = 105ms before shown
    // flips, then both animations run for 180ms.
    LaunchedEffect(Unit) {
        delay(index * 35L)
        shown.value = true
    }
    // Opacity goes from 0 to 1 once shown is true.
    val itemAlpha by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "settingItemAlpha",
    )
    // Runs from 1 to 0 as a multiplier for the slide offset below.
    val itemShift by animateFloatAsState(
        targetValue = if (shown.value) 0f else 1f,
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "settingItemShift",
    )
    // The outer 8dp/3dp padding sits before the clip, so the selected tint and press area are
    // inset from the menu edge and from neighbouring rows.
    Row(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = itemAlpha
                // At shift 1 the row sits 10dp above its place, and it slides down to 0 as the
                // shift reaches 0.
                translationY = -10.dp.toPx() * itemShift
            }
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) c.gold.copy(alpha = 0.12f) else Color.Transparent)
            .pressScale(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        // The check icon and its spacer are added only for the selected row, after the caller's
        // content.
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.gold)
        }
    }
}
