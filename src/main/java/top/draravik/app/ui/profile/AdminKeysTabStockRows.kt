/*
 * Renders one row of the stock grid, picked by index from stockRows, as equal-width mini cards.
 * Each tier's counts come from stockMap under tier_name and duration_days joined by a pipe, and a
 * tier with no entry shows zero available and zero reserved.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier

// One row of stock cards; a single card is padded with a spacer to keep widths even.
internal class AdminKeysTabStockRows(
    private val stockRows: List<List<XianyuTier>>,
    private val stockMap: Map<String, XianyuStockRow>
) {
    @Composable
    fun LazyItemScope.invoke(idx: Int) {
        // idx must be a valid index into stockRows, or this lookup throws.
        val row = stockRows[idx]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (tier in row) {
                val r: XianyuStockRow? = stockMap[tier.tier_name + "|" + tier.duration_days]
                StockMiniCard(
                    tierName = tier.label,
                    price = tier.price,
                    available = r?.available ?: 0,
                    reserved = r?.just_grabbed ?: 0,
                    modifier = Modifier.weight(1f)
                )
            }
            // With one card, the spacer takes the second equal weight share, so the lone card
            // keeps half the width rather than stretching across.
            if (row.size == 1) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
