/*
 * Renders a bottom-sheet form for recent-high/low price alerts: a master switch, a bank choice, a
 * set of look-back hour windows and a minimum gap between alerts. On first composition it asks the
 * caller to load via onLoad, then seeds local editable state from the settings passed back in. Any
 * missing or unrecognised value falls back to built-in presets and defaults. Edits stay local
 * until confirm, when onSave receives the switch state, sorted hours, interval and bank code.
 * Saving state, the toast banner and its dismissal pass straight through to BottomSheetForm, and
 * WatchChip draws each hour and interval option, dimmed while the switch is off.
 */
package top.draravik.app.ui.alerts

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.WindowWatchSettings
import top.draravik.app.ui.components.BottomSheetForm
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BankCatalog

/**
 * Fallback hour windows, used when settings carry no non-empty presets list; they also act as the
 * default selection when no saved hours exist.
 */
private val HOUR_PRESETS = listOf(1, 2, 4, 6, 10, 14)

/**
 * Fallback minute choices for the alert gap, used when settings carry no non-empty
 * interval_presets.
 */
private val INTERVAL_PRESETS = listOf(5, 10, 15, 30)

@Composable
fun WindowWatchSheet(
    settings: WindowWatchSettings?,
    loading: Boolean,
    saving: Boolean,
    toast: String?,
    onToastConsumed: () -> Unit,
    onLoad: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (enabled: Boolean, hours: List<Int>, intervalMinutes: Int, bank: String) -> Unit,
) {
    val colors = Gold.current
    // Keyed on Unit, so onLoad fires once when the sheet enters composition, not on every
    // recomposition; the loaded result only reaches this form through the settings parameter.
    LaunchedEffect(Unit) { onLoad() }

    // 时段预设以 settings.presets 为准，缺失或为空时退回默认六档
    val presets = settings?.presets?.takeIf { it.isNotEmpty() } ?: HOUR_PRESETS
    // An empty server list counts as missing, so the interval row never renders with zero chips.
    val intervalPresets = settings?.interval_presets?.takeIf { it.isNotEmpty() } ?: INTERVAL_PRESETS
    // Only bank codes also present in BankCatalog.CODES survive; if the server sends none, or none
    // that match, the whole catalog is offered instead.
    val bankChoices = settings?.bank_presets
        ?.filter { BankCatalog.CODES.contains(it) }?.takeIf { it.isNotEmpty() } ?: BankCatalog.CODES

    // 按加载到的配置初始化；默认未开启。
    // 把 settings 作为 remember 的 key：异步把 null 换成真实配置时，各字段重新按
    // 配置初始化，而不是永远停在加载中那一刻 null 算出来的默认值上。
    var enabled by remember(settings) { mutableStateOf(settings?.enabled ?: false) }
    // A saved bank that is not among bankChoices is replaced by "CZB-JCJ" rather than shown as an
    // unknown entry.
    var bank by remember(settings) {
        mutableStateOf(settings?.bank?.takeIf { bankChoices.contains(it) } ?: "CZB-JCJ")
    }
    // Saved hours are intersected with the presets, e.g. saved [2, 3] with presets [1, 2, 4, 6,
    // 10, 14] yields {2}. With no settings or no saved hours, every preset starts selected, so a
    // fresh form is immediately savable.
    var selectedHours by remember(settings) {
        mutableStateOf((settings?.hours?.filter { presets.contains(it) } ?: presets).toSet())
    }
    // A saved interval outside intervalPresets, e.g. 7 against [5, 10, 15, 30], resets to 5.
    var intervalMinutes by remember(settings) {
        mutableIntStateOf(settings?.interval_minutes?.takeIf { intervalPresets.contains(it) } ?: 5)
    }
    // Not keyed on settings, so the open/closed state of the bank menu survives a settings reload.
    var bankMenuExpanded by remember { mutableStateOf(false) }

    // 开启状态下至少选一个时段才能保存；关闭时可直接保存（即关闭功能）
    val canSave = !loading && !saving && (!enabled || selectedHours.isNotEmpty())

    // canSave blocks confirm while loading or saving. When enabled it also needs at least one
    // hour, but a disabled form saves even with no hours selected. On confirm the hour set is
    // sorted, e.g. {14, 2} becomes [2, 14], so onSave always gets ascending hours.
    BottomSheetForm(
        title = "近期高低价提醒",
        onDismiss = onDismiss,
        onConfirm = { onSave(enabled, selectedHours.sorted(), intervalMinutes, bank) },
        enabled = canSave,
        icon = Icons.Outlined.NotificationsActive,
        loading = saving,
        banner = toast,
        onClose = onToastConsumed,
    ) {
        // The spinner replaces the form only before the first settings arrive; a later reload with
        // settings already present keeps the form visible.
        if (loading && settings == null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp), color = colors.gold, strokeWidth = 3.dp,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("总开关", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(2.dp))
                    Text(if (enabled) "开启" else "已关闭", color = colors.textPrimary, fontWeight = FontWeight.Medium)
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { enabled = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.gold,
                        checkedTrackColor = colors.gold.copy(alpha = 0.30f),
                        uncheckedThumbColor = colors.textSecondary,
                        uncheckedTrackColor = colors.cardAlt,
                    ),
                )
            }

            Spacer(Modifier.height(16.dp))

            // 盯盘银行：下拉单选，默认浙商
            Text("盯盘银行", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            Box(contentAlignment = Alignment.TopStart) {
                run {
                    // The clickable is gated on enabled, so the bank menu cannot be opened while
                    // the master switch is off. The chosen bank is still kept and sent on save.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                            .background(colors.cardAlt)
                            .clickable(enabled = enabled) { bankMenuExpanded = true }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.AccountBalance, null,
                            modifier = Modifier.size(18.dp),
                            tint = if (enabled) colors.textPrimary else colors.textSecondary,
                        )
                        Spacer(Modifier.width(10.dp))
                        // The default suffix is appended only for "CZB-JCJ", matching the fallback
                        // used when seeding bank.
                        Text(
                            BankCatalog.name(bank) + if (bank == "CZB-JCJ") "（默认）" else "",
                            modifier = Modifier.weight(1f),
                            color = if (enabled) colors.textPrimary else colors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Icon(
                            Icons.Filled.KeyboardArrowDown, "选择银行",
                            tint = colors.textSecondary,
                        )
                    }
                }
                // Anchored inside the Box so the menu drops from the bank row; the 240.dp width is
                // fixed regardless of the row width.
                DropdownMenu(
                    expanded = bankMenuExpanded,
                    onDismissRequest = { bankMenuExpanded = false },
                    modifier = Modifier.background(colors.card).width(240.dp),
                ) {
                    // Choosing an item sets bank and closes the menu in one step; the current
                    // choice is marked in bold.
                    bankChoices.forEach { code ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    BankCatalog.name(code) +
                                        if (code == "CZB-JCJ") "（默认）" else "",
                                    color = colors.textPrimary,
                                    fontWeight = if (code == bank) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                            onClick = { bank = code; bankMenuExpanded = false },
                        )
                    }
                }
            }
            Text(
                "不换则默认浙商；邮件里不出现银行名",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.textSecondary, fontSize = 11.sp,
            )

            Spacer(Modifier.height(16.dp))

            Text("提醒时间段", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))

            // 三列网格，末行不足三个时用空位补齐
            presets.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // isOn is captured per chip at composition, and the click toggles h by set
                    // subtraction or addition. Selecting an already present hour cannot create a
                    // duplicate.
                    row.forEach { h ->
                        val isOn = selectedHours.contains(h)
                        // Each chip takes weight 1 inside its row, so with padding spacers every
                        // chip gets a third of the width.
                        WatchChip(
                            label = "${h}小时",
                            selected = isOn,
                            enabled = enabled,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                selectedHours = if (isOn) selectedHours - h else selectedHours + h
                            },
                        )
                    }
                    // Pads short final rows, e.g. four presets chunk into [3, 1], so the second
                    // row gets two weighted spacers and its lone chip keeps one-third width
                    // instead of stretching full width.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            Text(
                "现价创出所选近 N 小时新高或新低时邮件提醒（涨跌都会通知）",
                color = colors.textSecondary, fontSize = 11.sp,
            )

            Spacer(Modifier.height(16.dp))

            Text("两次提醒最短间隔", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Unlike the hour grid, all interval presets share one row with equal weights, so
                // a longer server list makes each chip narrower rather than wrapping. Selection is
                // single-choice: a click replaces intervalMinutes.
                intervalPresets.forEach { m ->
                    WatchChip(
                        label = "${m}分",
                        selected = intervalMinutes == m,
                        enabled = enabled,
                        modifier = Modifier.weight(1f),
                        onClick = { intervalMinutes = m },
                    )
                }
            }
            Text(
                "默认 5 分钟。间隔内不连发，到期后若仍是新极值会补发",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.textSecondary, fontSize = 11.sp,
            )

            Spacer(Modifier.height(16.dp))

            // A static info banner tinted with 14% gold; it does not change with any state.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.gold.copy(alpha = 0.14f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Filled.Info, null, modifier = Modifier.size(18.dp), tint = colors.gold)
                Spacer(Modifier.width(8.dp))
                Text(
                    "同一时刻只发一封。间隔内即使继续创新低/新高也不发，间隔一到若仍是新极值会立刻补发。默认关闭，需要请打开总开关。",
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(12.dp))
            Spacer(Modifier.height(8.dp))
        }
    }
}

// 可选中的高亮胶囊；未开启功能时整体压暗，不可切换
@Composable
private fun WatchChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = Gold.current
    // Background colour by state: disabled and selected gives gold at 35% alpha, disabled and
    // unselected gives cardAlt, enabled and selected gives full gold, otherwise cardAlt. So a
    // selected chip stays visibly marked even when the switch is off.
    val bg by animateColorAsState(
        targetValue = when {
            !enabled -> if (selected) colors.gold.copy(alpha = 0.35f) else colors.cardAlt
            selected -> colors.gold
            else -> colors.cardAlt
        },
        animationSpec = tween(160, easing = FastOutSlowInEasing),
        label = "watchChipBg",
    )
    // The text colour follows the same four cases as bg, using onGold on gold backgrounds and a
    // faded textSecondary when disabled and unselected. Both animations share the 160 ms
    // FastOutSlowInEasing tween so background and text change together.
    val fg by animateColorAsState(
        targetValue = when {
            !enabled -> if (selected) colors.onGold.copy(alpha = 0.7f) else colors.textSecondary.copy(alpha = 0.55f)
            selected -> colors.onGold
            else -> colors.textSecondary
        },
        animationSpec = tween(160, easing = FastOutSlowInEasing),
        label = "watchChipFg",
    )
    // Clip is applied before background so the fill takes the rounded corners. pressScale gets the
    // enabled flag together with onClick.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .pressScale(enabled = enabled, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = fg, fontSize = 12.sp,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}
