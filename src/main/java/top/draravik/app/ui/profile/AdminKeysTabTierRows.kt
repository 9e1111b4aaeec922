/*
 * Lists every tier as a settings row whose subtitle shows price, duration in days and available
 * stock, with a trailing button that requests one key. Stock is looked up in stockMap by tier_name
 * and duration_days joined by a pipe, and is zero when absent. The button is gold and calls onGrab
 * with the tier id only while stock is positive and busy is false. Otherwise it is greyed and
 * ignores taps.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

// Lists each tier with its stock and a button that grabs one key when available.
internal class AdminKeysTabTierRows(
    private val tiers: List<XianyuTier>,
    private val stockMap: Map<String, XianyuStockRow>,
    private val grabbingTierId: String?,
    private val busy: Boolean,
    private val c: GoldColors,
    private val onGrab: (String) -> Unit
) {
    @Composable
    fun ColumnScope.invoke() {
        tiers.forEachIndexed { index, tier ->
            val stock = stockMap[tier.tier_name + "|" + tier.duration_days]
            val available = stock?.available ?: 0
            // busy disables the buttons of all tiers together, not just the one being grabbed.
            val canGrab = available > 0 && !busy
            val isGrabbing = grabbingTierId == tier.id
            // showDivider is false only for the last tier, so no divider follows the final row.
            ProfileSettingRow(
                title = tier.label,
                subtitle = "¥${fmtPrice(tier.price)} · ${tier.duration_days}天 · 可发 $available",
                showDivider = index < tiers.lastIndex,
                trailing = {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (canGrab) c.gold else c.cardAlt)
                            .then(if (canGrab) Modifier.clickable { onGrab(tier.id) } else Modifier)
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = when {
                                // The grabbing label is checked first, so the tier whose id equals
                                // grabbingTierId shows it even at zero stock. Otherwise a count of
                                // 0 or below reads as out of stock.
                                isGrabbing -> "取卡中"
                                available <= 0 -> "缺货"
                                else -> "取 1 张"
                            },
                            color = if (canGrab) c.onGold else c.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            )
        }
    }
}
