/*
 * Builds a bottom-sheet form for creating or editing one alert rule of kind price, pnl, pct or
 * window, and turns what the user typed into an AlertRuleReq. AlertRuleDialog keeps every field as
 * remembered state, seeded from the existing rule or from kind-specific defaults. Small private
 * composables draw the labels, direction chips, hour chips and numeric fields, and each reports
 * edits back through callbacks. buildReq is the single validation point: it returns null for any
 * invalid combination. Its result both enables the confirm button and becomes the request passed
 * to onSave, so nothing invalid is ever saved.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.automirrored.filled.TrendingFlat
import androidx.compose.material.icons.filled.AddAlert
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.AlertRuleReq
import top.draravik.app.ui.components.BottomSheetForm
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BankCatalog

// ---- 规则的滚动编辑表单（新增或编辑一条规则），复用 BottomSheetForm ----
// ruleKind 决定阈值字段含义：price=目标价(元/克)；pnl=收益额(元)；pct=涨跌幅(百分点)。
// rule==null 表示新增，此时用 kind 区分；编辑时以 rule.rule_kind 为准。
@Composable
fun AlertRuleDialog(
    rule: AlertRule?,
    kind: String = "price",
    onDismiss: () -> Unit,
    onSave: (AlertRuleReq) -> Unit,
    busy: Boolean = false,
    toast: String? = null,
    onToastConsumed: () -> Unit = {},
    onDelete: (() -> Unit)? = null,
) {
    val ruleKind = rule?.rule_kind ?: kind
    val gold = Gold.current
    // Window rules take a different path through the whole form. They show hour chips instead of a
    // threshold, hide the retrigger and rearm fields, and buildReq validates them separately.
    val isWindow = ruleKind == "window"
    // remember has no keys, so these values are seeded only on first composition. A different rule
    // passed in later does not reseed the form. New rules start on the first bank in
    // BankCatalog.CODES.
    var bank by remember { mutableStateOf(rule?.bank_code ?: BankCatalog.CODES.first()) }
    // New window rules default to "high" and every other new rule to "low". When editing, the
    // stored alert_type is kept as it is.
    var alertType by remember { mutableStateOf(rule?.alert_type ?: if (isWindow) "high" else "low") }
    // New non-window rules start with null hours, which buildReq ignores for those kinds. New
    // window rules start at 10. An edited rule keeps its stored window_hours.
    var windowHours by remember { mutableStateOf(rule?.window_hours ?: if (isWindow) 10 else null) }
    // Editing a non-window rule shows threshold_price through Double.toString, so a stored 500
    // appears as "500.0". Window rules and new rules start with an empty threshold, which leaves
    // confirm disabled until a threshold is typed; window rules never read it.
    var threshold by remember { mutableStateOf(if (isWindow || rule == null) "" else rule.threshold_price.toString()) }
    // 续报默认差：价格=20，收益=200，涨跌幅=1(百分点)；重置缓冲 = 续报的一半。
    val defaultRetrigger = when (ruleKind) { "pnl" -> "200"; "pct" -> "1"; else -> "20" }
    val defaultRearm = when (ruleKind) { "pnl" -> "100"; "pct" -> "0.5"; else -> "10" }
    val defaultRepeat = "10"  // 单位：分钟
    // Stored deltas go through formatDefaultNum, so 20.0 shows as "20" and 0.5 as "0.5". New rules
    // get the kind's default string.
    var retrigger by remember { mutableStateOf(rule?.let { formatDefaultNum(it.retrigger_delta_price) } ?: defaultRetrigger) }
    var rearm by remember { mutableStateOf(rule?.let { formatDefaultNum(it.rearm_delta_price) } ?: defaultRearm) }
    // Kept as a string so the text field can hold partial or empty input. The default "10" is
    // parsed to Int and printed back unchanged.
    var minRepeat by remember { mutableStateOf((rule?.min_repeat_minutes ?: defaultRepeat.toInt()).toString()) }

    var bankMenuExpanded by remember { mutableStateOf(false) }

    // Any kind not listed falls back to the gold-price label and chart icon.
    val kindLabel = when (ruleKind) { "window" -> "时段高低"; "pct" -> "涨跌幅"; "pnl" -> "收益"; else -> "金价" }
    val kindIcon = when (ruleKind) {
        "window" -> Icons.Filled.Schedule
        "pct" -> Icons.Filled.Percent
        "pnl" -> Icons.Outlined.Paid
        else -> Icons.AutoMirrored.Filled.ShowChart
    }

    // buildReq runs on every recomposition to drive enabled, and again inside onConfirm with the
    // current state. The ?.let guard means onSave only ever receives a non-null request. The
    // delete label is null for new rules or when no delete callback is given.
    BottomSheetForm(
        title = (if (rule == null) "新增" else "编辑") + kindLabel + " 预警",
        onDismiss = onDismiss,
        onConfirm = {
            buildReq(bank, alertType, ruleKind, threshold, retrigger, rearm, minRepeat, windowHours)?.let { onSave(it) }
        },
        enabled = buildReq(bank, alertType, ruleKind, threshold, retrigger, rearm, minRepeat, windowHours) != null,
        icon = if (rule == null) Icons.Filled.AddAlert else Icons.Filled.Edit,
        loading = busy,
        banner = toast,
        onClose = onToastConsumed,
        onAction = onDelete,
        label = if (rule != null && onDelete != null) "删除这条预警" else null,
    ) {
        // Read-only strip showing the rule kind. The form offers no way to change the kind.
        FieldLabel("监控策略", Icons.Outlined.TrackChanges)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(gold.gold.copy(alpha = 0.12f))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(kindIcon, null, Modifier.size(18.dp), tint = gold.gold)
            Spacer(Modifier.width(8.dp))
            Text(kindLabel, color = gold.gold, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))

        FieldLabel("银行", Icons.Outlined.AccountBalance)
        // The Box anchors the DropdownMenu to the bank row, so the menu opens over it from the
        // top-left.
        Box(contentAlignment = Alignment.TopStart) {
            // clickable sits before padding in the chain, so the whole padded row opens the menu,
            // not just its content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, gold.border, RoundedCornerShape(10.dp))
                    .background(gold.cardAlt)
                    .clickable { bankMenuExpanded = true }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.AccountBalance, null, Modifier.size(18.dp), tint = gold.textPrimary)
                Spacer(Modifier.width(10.dp))
                Text(
                    BankCatalog.name(bank),
                    modifier = Modifier.weight(1f),
                    color = gold.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Icon(Icons.Filled.KeyboardArrowDown, "选择银行", tint = gold.textSecondary)
            }
            DropdownMenu(
                expanded = bankMenuExpanded,
                onDismissRequest = { bankMenuExpanded = false },
                modifier = Modifier
                    .background(gold.card)
                    .width(240.dp),
            ) {
                // Lists every bank code, and the current one is drawn in gold and semibold.
                // Tapping an entry stores its code and closes the menu in one step.
                BankCatalog.CODES.forEach { code ->
                    val selected = code == bank
                    DropdownMenuItem(
                        text = {
                            Text(
                                BankCatalog.name(code),
                                color = if (selected) gold.gold else gold.textPrimary,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = { bank = code; bankMenuExpanded = false },
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        if (isWindow) {
            // 时段高低：无固定阈值；跟踪 5/10/24 小时窗，触及极值即提醒。
            FieldLabel("提醒类型", Icons.AutoMirrored.Filled.TrendingFlat)
            // The low/high keys written here are the same strings buildReq checks for window
            // rules.
            DirectionChips(alertType, { alertType = it }, lowLabel = "低价提醒", highLabel = "高价提醒")
            Spacer(Modifier.height(12.dp))
            FieldLabel("时间段", Icons.Filled.Schedule)
            // The hour chips need an Int to highlight, so a null state is shown as 10.
            WindowHourChips(windowHours ?: 10) { windowHours = it }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(gold.gold.copy(alpha = 0.14f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = gold.gold)
                Spacer(Modifier.width(8.dp))
                Text(
                    "不设固定阈值。现价触及近 5 / 10 / 24 小时的最高或最低价时提醒一次；价格离开极值约 ¥1 后重新待命，再次触及且过了最短间隔会再次提醒。",
                    color = gold.textPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))
        } else {
            FieldLabel("触发方向", Icons.AutoMirrored.Filled.TrendingFlat)
            // Uses the default below/above labels. For non-window kinds, buildReq does not check
            // the direction value.
            DirectionChips(alertType, { alertType = it })
            Spacer(Modifier.height(12.dp))

            // Shown for pnl, pct and any other non-price kind.
            if (ruleKind != "price") {
                // 收益/涨跌幅预警依赖持仓，提示先添加持仓。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(gold.gold.copy(alpha = 0.14f))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = gold.gold)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "收益/涨跌幅预警依赖持仓：请先在「持仓」添加该银行持仓，否则保存会失败。",
                        color = gold.textPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            FieldLabel(
                when (ruleKind) { "pnl" -> "收益阈值（元，可负）"; "pct" -> "涨跌幅阈值（正数%）"; else -> "价格阈值（元/克）" },
                kindIcon,
            )
            OutlinedTextField(
                value = threshold,
                onValueChange = { v -> threshold = v.filter { it.isDigit() || it == '.' || (ruleKind == "pnl" && it == '-') } },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { Icon(kindIcon, null, Modifier.size(18.dp), tint = gold.textSecondary) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                colors = dialogFieldColors(),
            )
            Spacer(Modifier.height(12.dp))
        }

        // Retrigger and rearm apply only to threshold rules. Window requests get fixed values from
        // buildReq instead.
        if (!isWindow) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel(
                        when (ruleKind) { "pnl" -> "续报步长（元）"; "pct" -> "续报步长（百分点）"; else -> "续报步长（元/克）" },
                        Icons.Filled.Sync,
                    )
                    // decimal = true allows '.', which pct needs for values such as "0.5".
                    // NumField never admits '-', so negatives cannot be typed here.
                    NumField(retrigger, { retrigger = it }, Icons.Filled.Sync, decimal = true)
                }
                Column(modifier = Modifier.weight(1f)) {
                    FieldLabel(
                        when (ruleKind) { "pnl" -> "重置缓冲（元）"; "pct" -> "重置缓冲（百分点）"; else -> "重置缓冲（元/克）" },
                        Icons.Outlined.Refresh,
                    )
                    NumField(rearm, { rearm = it }, Icons.Outlined.Refresh, decimal = true)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // Shown for every kind. The 0 to 1440 range in the label is enforced only by buildReq.
        FieldLabel("最短间隔（分钟，0~1440）", Icons.Filled.Schedule)
        // Digits only, so an empty field is the usual invalid case: "" gives null from
        // toIntOrNull.
        NumField(minRepeat, { minRepeat = it }, Icons.Filled.Schedule)
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Returns null at the first failed check. Order: repeat minutes, then the window branch, then
 * retrigger, rearm and threshold. Example: kind "price", thr "480", retrig "20", rearm "10",
 * minRep "10" gives AlertRuleReq(bank, type, 480.0, 20.0, 10.0, 10, "price"). The same input with
 * thr "0" gives null.
 */
private fun buildReq(
    bank: String, type: String, ruleKind: String,
    thr: String, retrig: String, rearm: String, minRep: String,
    windowHours: Int? = null,
): AlertRuleReq? {
    val repeatMinutes = minRep.toIntOrNull() ?: return null
    // The range includes both ends, so "0" and "1440" are accepted and "1441" is rejected.
    if (repeatMinutes !in 0..1440) return null
    if (ruleKind == "window") {
        val h = windowHours ?: return null
        // Hours must be one of WINDOW_HOURS and the direction must be exactly "low" or "high". For
        // example, h = 10 with "high" passes, and h = 12 fails.
        if (h !in WINDOW_HOURS || (type != "low" && type != "high")) return null
        // 时段规则不用阈值、续报与重置，这三个数值只是占位。
        return AlertRuleReq(bank, type, 0.0, 20.0, 10.0, repeatMinutes, ruleKind, h)
    }
    val retrigN = retrig.toDoubleOrNull() ?: return null
    val rearmN = rearm.toDoubleOrNull() ?: return null
    // Both deltas must be strictly positive, so "0" in either field keeps the form unsavable.
    if (retrigN <= 0 || rearmN <= 0) return null
    val thrN = thr.toDoubleOrNull() ?: return null
    // price 与 pct 的阈值须 > 0；pnl 的阈值可为负。
    if ((ruleKind == "price" || ruleKind == "pct") && thrN <= 0) return null
    // No window hours are passed for threshold kinds. A pnl threshold such as "-50" reaches here
    // as -50.0.
    return AlertRuleReq(bank, type, thrN, retrigN, rearmN, repeatMinutes, ruleKind)
}

/**
 * Shared by the hour chips and buildReq's check, so editing this list changes both the choices
 * shown and what is accepted.
 */
private val WINDOW_HOURS = listOf(5, 10, 24)

/**
 * Draws one equal-width chip per entry in WINDOW_HOURS. Only the chip equal to selected is
 * highlighted, and tapping a chip reports its hour through onSelect.
 */
@Composable
private fun WindowHourChips(selected: Int, onSelect: (Int) -> Unit) {
    val gold = Gold.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WINDOW_HOURS.forEach { option ->
            val selectedOption = selected == option
            // Each option gets its own color animation, tied to its position in the fixed list.
            // Switching the selection fades the old chip out and the new one in over 160 ms.
            val bg by animateColorAsState(
                targetValue = if (selectedOption) gold.gold else gold.cardAlt,
                animationSpec = tween(160, easing = FastOutSlowInEasing),
                label = "windowHourBg",
            )
            val fg by animateColorAsState(
                targetValue = if (selectedOption) gold.onGold else gold.textSecondary,
                animationSpec = tween(160, easing = FastOutSlowInEasing),
                label = "windowHourFg",
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .pressScale { onSelect(option) }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${option}小时",
                    color = fg,
                    fontWeight = if (selectedOption) FontWeight.SemiBold else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Whole numbers print without a fraction, so 20.0 becomes "20". Other values are rounded to two
 * places with Locale.US, which keeps '.' as the separator, then stripped of trailing zeros: 0.5
 * becomes "0.50" then "0.5", and 1.234 becomes "1.23".
 */
private fun formatDefaultNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString()
    else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

/**
 * Filters each edit before passing it up. Only digits are kept, plus '.' when decimal is set, and
 * the keyboard type is chosen to match.
 */
@Composable
private fun NumField(value: String, onValueChange: (String) -> Unit, leadingIcon: ImageVector? = null, decimal: Boolean = false) {
    val gold = Gold.current
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.filter { it.isDigit() || (decimal && it == '.') }) },
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = leadingIcon?.let {
            {
                Icon(it, null, Modifier.size(18.dp), tint = gold.textSecondary)
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
        ),
        singleLine = true,
        colors = dialogFieldColors(),
    )
}

/**
 * Small caption above a field, with an optional 14 dp icon placed before the text.
 */
@Composable
private fun FieldLabel(label: String, icon: ImageVector? = null) {
    val gold = Gold.current
    Row(modifier = Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(14.dp), tint = gold.textSecondary)
            Spacer(Modifier.width(4.dp))
        }
        Text(
            label,
            color = gold.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The keys "low" and "high" are the values written back through onChange. The labels default to
 * below/above and are overridden for window rules.
 */
@Composable
private fun DirectionChips(selected: String, onChange: (String) -> Unit, lowLabel: String = "低于", highLabel: String = "高于") {
    val gold = Gold.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry pairs a stored key with its label and arrow icon. This keeps the key, the
        // text and the arrow direction together.
        listOf("low" to (lowLabel to Icons.Filled.ArrowDownward), "high" to (highLabel to Icons.Filled.ArrowUpward)).forEach { (k, v) ->
            val (label, icon) = v
            val selectedOption = selected == k
            val bg by animateColorAsState(
                targetValue = if (selectedOption) gold.gold else gold.cardAlt,
                animationSpec = tween(160, easing = FastOutSlowInEasing),
                label = "dirChipBg",
            )
            val fg by animateColorAsState(
                targetValue = if (selectedOption) gold.onGold else gold.textSecondary,
                animationSpec = tween(160, easing = FastOutSlowInEasing),
                label = "dirChipFg",
            )
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .pressScale { onChange(k) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(icon, null, Modifier.size(16.dp), tint = fg)
                Spacer(Modifier.width(6.dp))
                Text(
                    label,
                    color = fg,
                    fontWeight = if (selectedOption) FontWeight.SemiBold else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Reads Gold.current, which is a composition-local lookup, so this must be called from a
 * composable.
 */
@Composable
private fun dialogFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Gold.current.textPrimary,
    unfocusedTextColor = Gold.current.textPrimary,
    focusedContainerColor = Gold.current.cardAlt,
    unfocusedContainerColor = Gold.current.cardAlt,
    cursorColor = Gold.current.gold,
    focusedBorderColor = Gold.current.gold,
    unfocusedBorderColor = Gold.current.border,
)
