package top.draravik.app.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold

@Composable
private fun MonitoringStatusLabel(
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    Row(
        modifier = modifier.padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot shares the label's gold so both read as one status marker.
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(c.gold)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "监控提醒中…",
            color = c.gold,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun SubscribeChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    // Clip comes before background so the fill takes the rounded shape. Padding is applied last,
    // so the padded area sits inside the clip, fill, border and press handling. Moving it earlier
    // would shrink all of these to the icon and label.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(c.gold.copy(alpha = 0.16f))
            .border(1.dp, c.gold.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .pressScale(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the text beside it already labels the chip.
        Icon(
            Icons.Filled.Notifications,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = c.gold
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "订阅",
            color = c.gold,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 提醒线开关：开=金边，关=默认配色。 */
@Composable
private fun AlertLineMiniToggle(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = Gold.current
    // The off state uses the card and border colours, so only the on state shows gold.
    val bg = if (enabled) c.gold.copy(alpha = 0.2f) else c.card.copy(alpha = 0.82f)
    val border = if (enabled) c.gold.copy(alpha = 0.5f) else c.border.copy(alpha = 0.75f)
    // Same modifier order as the chip: padding last keeps the whole bordered box pressable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .pressScale(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The description names the action a tap would take, so it is the opposite of the current
        // state.
        Icon(
            imageVector = if (enabled) Icons.Filled.NotificationsActive else Icons.Filled.Notifications,
            contentDescription = if (enabled) "关闭提醒线" else "打开提醒线",
            modifier = Modifier.size(14.dp),
            tint = if (enabled) c.gold else c.textSecondary
        )
    }
}
