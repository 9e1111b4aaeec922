package top.draravik.app.ui.market

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.BankPrice
import top.draravik.app.ui.components.GoldCard
import top.draravik.app.ui.components.RollingPriceText
import top.draravik.app.ui.components.RollingSignedYuanText
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BankCatalog

/**
 * 行情页顶部选中卡片：
 * 左侧：银行名（点击弹出银行切换菜单）+ 行情状态标签与交易时段；
 * 右侧：实时价格，下方为持仓收益（点击切换持仓/今日），无持仓时提示去设置持仓。
 */
@Composable
private fun SelectedBankCard(
    code: String,
    price: BankPrice,
    prices: Map<String, BankPrice>,
    tickColor: Color? = null,
    hasHoldings: Boolean,
    livePnl: Double?,
    showDailyPnl: Boolean = true,
    overridePrice: Double? = null,
    onTogglePnlMode: () -> Unit = {},
    onGoHoldings: () -> Unit = {},
    onSelectBank: (String) -> Unit,
) {
    val c = Gold.current
    // Keyed on price alone, so the status is derived again whenever a new BankPrice arrives; a
    // change of code with the same price object keeps the earlier status.
    val status = remember(price) { MarketStatus.of(code, price) }
    var menuOpen by remember { mutableStateOf(false) }
    // 下拉箭头随菜单展开翻转
    val arrowRotation by animateFloatAsState(
        targetValue = if (menuOpen) 180f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "bankArrow",
    )

    GoldCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左：银行 + 行情状态标签
            Column(modifier = Modifier.weight(1f)) {
                // The Box anchors the DropdownMenu to the bank-name row, so the menu opens beneath
                // the bank name rather than elsewhere on the card.
                Box {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { menuOpen = true }
                            .padding(horizontal = 2.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = BankCatalog.name(code),
                            color = c.textPrimary,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "切换银行",
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer { rotationZ = arrowRotation },
                            tint = c.gold,
                        )
                    }
                    // tonalElevation is 0 so containerColor c.card is shown without a tint. The
                    // border uses the same 16dp shape as the menu so the two corners line up.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        modifier = Modifier
                            .width(240.dp)
                            .border(1.dp, c.border, RoundedCornerShape(16.dp)),
                        shape = RoundedCornerShape(16.dp),
                        containerColor = c.card,
                        tonalElevation = 0.dp,
                        shadowElevation = 12.dp,
                    ) {
                        // onDismiss closes the menu after a selection, so onSelectBank does not
                        // have to reset menuOpen.
                        BankMenuContent(
                            prices = prices,
                            currentCode = code,
                            onSelect = onSelectBank,
                            onDismiss = { menuOpen = false },
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 行情状态标签 + 交易时段
                    StatusTag(status.label, status.phase)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "交易时段 ${MarketStatus.tradingHoursText(code)}",
                        color = c.textSecondary,
                        fontSize = 10.sp,
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                // A non-null overridePrice takes priority over price.lastPrice. A null tickColor
                // falls back to textPrimary.
                RollingPriceText(
                    value = overridePrice ?: price.lastPrice,
                    color = tickColor ?: c.textPrimary,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    prefix = "¥",
                )
                Spacer(Modifier.height(2.dp))
                // Without holdings the PnL line is replaced by a link to onGoHoldings, and livePnl
                // is ignored.
                if (!hasHoldings) {
                    Text(
                        text = "点击设置持仓",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable(onClick = onGoHoldings)
                            .padding(horizontal = 2.dp, vertical = 1.dp),
                        color = c.gold, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    )
                } else {
                    // A null livePnl is shown as 0.0 and coloured textSecondary, the same as a
                    // true zero.
                    val pnl = livePnl ?: 0.0
                    val pc = when {
                        pnl > 0 -> c.up
                        pnl < 0 -> c.down
                        else -> c.textSecondary
                    }
                    // The same value is shown in both modes; only the tag changes, so the caller
                    // must pass the figure that matches showDailyPnl. A click only calls
                    // onTogglePnlMode, and the caller decides what to flip.
                    RollingSignedYuanText(
                        value = pnl,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable(onClick = onTogglePnlMode)
                            .padding(horizontal = 2.dp, vertical = 1.dp),
                        color = pc, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        tag = if (showDailyPnl) "今日" else "持仓",
                    )
                }
            }
        }
    }
}
