/*
 * Builds an admin tab that shows card stock per tier, one grab button per tier, a batch-generate
 * form and recent grab results. All data arrives as parameters, and every action leaves through
 * the onRetry, onGrab and onGen callbacks, so the tab itself only holds the chosen tier and the
 * typed count. Stock rows are matched to tiers by the text key "tier_name|duration_days", built
 * the same way in the stock cards and the grab buttons. While no tiers exist, a loading or error
 * state replaces the whole list. The helper cards below render single stock and grab entries, a
 * grab card copies its message to the clipboard, and an inline picker lets the admin choose a tier
 * for generation.
 */
package top.draravik.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import top.draravik.app.data.model.XianyuGrabResp
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.monoNumberStyle

@Composable
fun AdminKeysTab(
    tiers: List<XianyuTier>,
    stock: List<XianyuStockRow>,
    history: List<XianyuGrabResp>,
    loading: Boolean,
    error: String?,
    grabbingTierId: String?,
    generating: Boolean,
    onRetry: () -> Unit,
    onGrab: (String) -> Unit,
    onGen: (String, Int) -> Unit
) {
    val c = Gold.current

    // Rebuilt only when a different stock list is passed in. If two rows share a name and
    // duration, put keeps the later one, and a tier with no matching row reads as 0 further down.
    val stockMap = remember(stock) {
        buildMap {
            stock.forEach { put("${it.tier_name}|${it.duration_days}", it) }
        }
    }

    // An empty string means no tier has been picked yet, so the first tier is used. The value
    // lives only as long as this composition.
    var tierInput by remember { mutableStateOf("") }
    // Kept as text so the field can be empty while typing. It is parsed only when the generate
    // button is tapped.
    var countInput by remember { mutableStateOf("10") }

    // An explicit pick wins; otherwise the first tier's id is used, or "" when there are no tiers
    // or that id is null. Example: tiers with ids "t1" and "t2" and no pick give "t1", and
    // generation stays disabled only when this ends up empty.
    val effectiveTierId = if (tierInput.isNotBlank()) tierInput
    else tiers.firstOrNull()?.id.orEmpty()

    // The full-screen placeholders appear only while the tier list is empty. Once tiers exist, a
    // later reload or error is not shown here and the old content stays visible.
    when {
        loading && tiers.isEmpty() -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingBox() }
            return
        }
        error != null && tiers.isEmpty() -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                ErrorRetry(error, onRetry)
            }
            return
        }
        else -> Unit
    }

    // 每行两张库存卡
    val rowTiers = remember(tiers) { tiers.chunked(2) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // 顶部说明卡
        item(key = "intro") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.card)
                    .border(1.dp, c.border, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                Text(
                    "管理员专属：批量抽卡需走闲鱼核卡流程",
                    color = c.gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "核卡预占对应档位的卡，复制发货文案后粘贴到闲鱼聊天窗。",
                    color = c.textSecondary,
                    fontSize = 11.sp
                )
            }
        }

        // 当前卡池
        item(key = "stock-title") {
            Text(
                "当前卡池（可发 / 预占中）",
                color = c.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Each item is one row of up to two tiers, keyed by row index. Example: 5 tiers give 3
        // rows, and the last row holds one card.
        items(
            count = rowTiers.size,
            key = { idx -> "stock-${idx}" }
        ) { idx ->
            val pair = rowTiers[idx]
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEachIndexed { i, tier ->
                    val key = "${tier.tier_name}|${tier.duration_days}"
                    val row = stockMap[key]
                    StockMiniCard(
                        tierName = tier.tier_name,
                        price = tier.price,
                        available = row?.available ?: 0,
                        reserved = row?.just_grabbed ?: 0,
                        modifier = Modifier.weight(1f)
                    )
                    // A lone card in the last row gets an empty weighted partner, so it keeps half
                    // the width instead of stretching across the row.
                    if (i == 0 && pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        // 核卡操作
        item(key = "grab-title") {
            Text(
                "核卡操作（预占闲鱼买家付款对应档位的卡）",
                color = c.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        item(key = "grab-group") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // All buttons sit inside a single lazy item, so they are composed together rather
                // than one by one as they scroll into view.
                tiers.forEach { tier ->
                    val key = "${tier.tier_name}|${tier.duration_days}"
                    val avail = stockMap[key]?.available ?: 0
                    ProfilePrimaryButton(
                        text = buildString {
                            append("核卡：${tier.tier_name}（")
                            append("${tier.duration_days}天）")
                            // The suffix only labels an empty pool. The button still calls onGrab,
                            // so the outcome for an empty tier depends on the callback.
                            if (avail == 0) append(" · 卡池空")
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Taps are ignored while a grab is running. A null tier id is passed as an
                        // empty string.
                        if (grabbingTierId == null) onGrab(tier.id.orEmpty())
                    }
                }
            }
        }

        // 批量发货
        item(key = "gen-title") {
            Text(
                "批量补货（填入档位 + 张数，一次生成 N 张卡入库）",
                color = c.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        item(key = "gen-group") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pairs of tier id and display text. A null id becomes "", and that value can
                // never be generated because of the check on the confirm button.
                val options = tiers.map { t -> t.id.orEmpty() to "${t.tier_name}（${t.duration_days}天）" }
                // The header shows the display text of the matching option, or the placeholder
                // "档位" when no option id equals effectiveTierId, for example when there are no
                // tiers.
                SettingPickerInline(
                    label = options.firstOrNull { it.first == effectiveTierId }?.second ?: "档位",
                    options = options,
                    selected = effectiveTierId
                ) { tierInput = it }

                OutlinedTextField(
                    value = countInput,
                    onValueChange = { v -> countInput = v.filter { ch -> ch.isDigit() } },
                    placeholder = { Text("张数", color = c.textHint) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    visualTransformation = VisualTransformation.None,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = c.cardAlt,
                        unfocusedContainerColor = c.cardAlt,
                        disabledContainerColor = c.cardAlt,
                        focusedBorderColor = c.gold,
                        unfocusedBorderColor = c.border,
                        disabledBorderColor = c.border,
                        focusedTextColor = c.textPrimary,
                        unfocusedTextColor = c.textPrimary,
                        cursorColor = c.gold,
                        focusedPlaceholderColor = c.textHint,
                        unfocusedPlaceholderColor = c.textHint
                    ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth()
                )

                ProfilePrimaryButton(
                    text = "确认批量生成",
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Taps do nothing while a generation is running or when no tier id is
                    // available.
                    if (!generating && effectiveTierId.isNotEmpty()) {
                        // Empty text or a number too large for Int gives null and falls back to 1,
                        // and "0" is raised to 1. Example: "25" sends 25, "" sends 1,
                        // "99999999999" sends 1.
                        val n = countInput.toIntOrNull()?.coerceAtLeast(1) ?: 1
                        onGen(effectiveTierId, n)
                    }
                }
            }
        }

        // 历史发货
        item(key = "history-title") {
            Text(
                "最近核卡 / 发货",
                color = c.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        if (history.isEmpty()) {
            item(key = "history-empty") {
                Text(
                    "暂无。点上方按钮核卡，记录会写在这里。",
                    color = c.textHint,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(12.dp)
                )
            }
        } else {
            // Each entry is keyed by key_code and grabbed_at together. LazyColumn requires keys to
            // be unique, so two entries with the same pair cannot be shown at once.
            items(
                history,
                key = { "${it.key_code}|${it.grabbed_at}" }
            ) { h ->
                GrabResultCard(h)
            }
        }

        item(key = "bottom-space") { Spacer(Modifier.height(80.dp)) }
    }
}

// ---------------------- 辅助 ----------------------

@Composable
internal fun StockMiniCard(
    tierName: String,
    price: Double,
    available: Int,
    reserved: Int,
    modifier: Modifier = Modifier
) {
    // Shows one tier's name and price above two counts: cards that can be sent, and cards
    // currently reserved. The counts come from the caller, which passes 0 when no stock row
    // matched.
    val c = Gold.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                tierName,
                color = c.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // fmtPrice prints 0.0 as "0" and any other value with two decimals in US locale, so
            // 9.9 shows as "¥9.90" with a dot on every device.
            Text(
                "¥${fmtPrice(price)}",
                color = c.textSecondary,
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text("可发", color = c.textSecondary, fontSize = 10.sp)
                // A zero count switches to the c.up colour so an empty pool stands out; any other
                // count is gold.
                Text(
                    available.toString(),
                    color = if (available == 0) c.up else c.gold,
                    fontSize = 18.sp,
                    style = monoNumberStyle,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(Modifier.weight(1f)) {
                Text("预占中", color = c.textSecondary, fontSize = 10.sp)
                Text(
                    reserved.toString(),
                    color = c.textSecondary,
                    fontSize = 18.sp,
                    style = monoNumberStyle,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows one reserved card's tier, its key code and a button that copies the delivery message. The
 * copied flag is local to each card and stays true until the card leaves composition; with keyed
 * history items it follows the same entry.
 */
@Composable
internal fun GrabResultCard(grab: XianyuGrabResp) {
    val c = Gold.current
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.card)
            .border(1.dp, c.border, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        Text(
            "${grab.tier_name}（${grab.duration_days}天）· 已预占",
            color = c.gold,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            grab.key_code,
            color = c.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.4.sp
        )
        Spacer(Modifier.height(10.dp))
        // The clipboard gets grab.message, not the key code shown above it. Tapping again copies
        // again and leaves the label unchanged.
        ProfilePrimaryButton(
            text = if (copied) "已复制，去闲鱼粘贴" else "复制发货文案",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                copyText(context, "发货文案", grab.message)
                copied = true
            }
        )
    }
}

/**
 * Works as a dropdown that expands inside the layout rather than as a popup. Tapping the header
 * toggles the list, and the option whose value equals selected is drawn in gold. The picker never
 * changes its own label, which is supplied by the caller.
 */
@Composable
internal fun SettingPickerInline(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    val c = Gold.current
    var open by remember { mutableStateOf(false) }
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(c.cardAlt)
                .border(1.dp, c.border, RoundedCornerShape(8.dp))
                .pressScale { open = !open }
                .padding(horizontal = 10.dp, vertical = 8.dp)
        ) {
            Text(
                label,
                color = c.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        if (open) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.card)
                    .border(1.dp, c.border, RoundedCornerShape(10.dp))
            ) {
                options.forEach { (value, display) ->
                    Text(
                        display,
                        color = if (value == selected) c.gold else c.textPrimary,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .pressScale {
                                // The choice is reported first and the list then closes. A tap on
                                // the already selected option still calls onSelect with the same
                                // value.
                                onSelect(value)
                                open = false
                            }
                            .padding(horizontal = 12.dp, vertical = 9.dp)
                    )
                }
            }
        }
    }
}

// ---- 工具 ----
internal fun fmtPrice(v: Double): String =
    if (v == 0.0) "0"
    else "%.2f".format(Locale.US, v)

/**
 * Looks up the system clipboard from the given context and sets a plain-text clip with the label,
 * replacing whatever was on the primary clip before.
 */
private fun copyText(ctx: Context, label: String, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
        as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
}
