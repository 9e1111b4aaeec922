package top.draravik.app.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.TimeFmt

// Draws the market top bar: a title row with a chart icon, the last-updated line, and on the
// right either the alert toggle with its monitoring label or a subscribe chip.
@Composable
private fun MarketTopBar(
    updatedAt: Long,
    live: Boolean,
    monitored: Boolean,
    alertEnabled: Boolean,
    onAlertToggle: () -> Unit,
    onSubscribe: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ShowChart,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Gold.current.textPrimary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "行情",
                    color = Gold.current.textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // Zero or a negative value means no timestamp yet. The whole second line is then
            // skipped, so the live dot never shows without a time beside it.
            if (updatedAt > 0) {
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (live) {
                        LiveDot()
                        // The gap sits inside the branch so the time text starts flush left when
                        // not live.
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(
                        text = "更新于 " + TimeFmt.mdhm(updatedAt),
                        color = Gold.current.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Exactly one of the two right-side controls is drawn: the toggle with its label, or the
        // subscribe chip.
        if (monitored) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AlertLineMiniToggle(alertEnabled, onAlertToggle)
                MonitoringStatusLabel()
            }
        } else {
            SubscribeChip(onSubscribe)
        }
    }
}
