package top.draravik.app.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.Holding
import top.draravik.app.ui.components.SegmentTabs
import top.draravik.app.ui.theme.Gold

// P&L for the selected bank's holding if there is one, otherwise the sum over all holdings
// priced from the live quotes (falling back to the holding's stored price).
private fun computeLivePnl(
    holdings: List<Holding>,
    selectedBank: String,
    selectedPrice: Double,
    prices: Map<String, BankPrice>,
    daily: Boolean,
): Double? {
    if (holdings.isEmpty()) return null
    // Only the first trimmed, case-insensitive match is used; with a match, the other holdings are
    // ignored.
    val selectedHolding = holdings.firstOrNull {
        it.bank_code.trim().equals(selectedBank.trim(), ignoreCase = true)
    }
    if (selectedHolding != null) {
        return liveHoldingPnl(selectedHolding, selectedPrice, daily)
    }
    var any = false
    var sum = 0.0
    for (holding in holdings) {
        // Exact key first, then a trimmed case-insensitive match; with no quote and no stored
        // price, 0.0 makes liveHoldingPnl return the stored figure.
        val lastPrice = prices[holding.bank_code]?.lastPrice
            ?: prices.entries.firstOrNull {
                it.key.trim().equals(holding.bank_code.trim(), ignoreCase = true)
            }?.value?.lastPrice
            ?: holding.current_price
            ?: 0.0
        val pnl = liveHoldingPnl(holding, lastPrice, daily)
        if (pnl != null) {
            sum += pnl
            any = true
        }
    }
    // Null when no holding yielded a figure, so the caller can tell "no data" from a real zero.
    return if (any) sum else null
}

// Recomputes a holding's P&L from the live price; without a usable price or quantity
// the stored figure is returned.
private fun liveHoldingPnl(holding: Holding?, lastPrice: Double, daily: Boolean): Double? {
    if (holding == null) return null
    val quantity = holding.quantity_g
    // NaN, infinite or non-positive prices and empty quantities fall back to the stored P&L.
    if (quantity <= 0.0 || !lastPrice.isFinite() || lastPrice <= 0.0) {
        return if (daily) holding.daily_pnl else holding.total_pnl
    }
    return if (daily) {
        val dayOpen = holding.day_open
        // Example: open 400, last 410, quantity 2 g gives (410 - 400) * 2 = 20.
        if (dayOpen != null && dayOpen > 0.0) {
            (lastPrice - dayOpen) * quantity
        } else {
            // The daily branch reports 0.0 when nothing is stored, unlike the total branch.
            holding.daily_pnl ?: 0.0
        }
    } else {
        val avgPrice = holding.avg_price
        if (avgPrice > 0.0) (lastPrice - avgPrice) * quantity else holding.total_pnl
    }
}

@Composable
private fun StatusTag(text: String, phase: MarketStatus.Phase) {
    val color = when (phase) {
        MarketStatus.Phase.Open -> Gold.current.gold
        MarketStatus.Phase.Closed -> Gold.current.flat
        MarketStatus.Phase.Idle -> Gold.current.textSecondary
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun BoxScope.ChartSwitchBar(isLoading: Boolean) {
    if (isLoading) {
        // The track is transparent so only the moving bar shows over the chart.
        LinearProgressIndicator(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(2.dp),
            color = Gold.current.gold,
            trackColor = Color.Transparent,
        )
    }
}

@Composable
private fun PeriodTabs(selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // An unknown period selects the first tab instead of -1.
    val selectedIndex = PERIODS.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    val tabs = PERIODS.map { it.second }

    SegmentTabs(
        tabs = tabs,
        selectedIndex = selectedIndex,
        onSelect = { idx ->
            onSelect(PERIODS[idx].first)
        },
        modifier = modifier,
        tabHeight = 40.dp,
        textSize = 13.sp,
        testTag = "periodSegment",
    )
}
