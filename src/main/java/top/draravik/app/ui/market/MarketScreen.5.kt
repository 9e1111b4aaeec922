package top.draravik.app.ui.market

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.BankCatalog

@Composable
private fun BankMenuItem(
    index: Int,
    bankCode: String,
    price: BankPrice?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Gold.current
    // 银行菜单项级联淡入——按 index 错开延迟，首次进入时由上至下依次浮现
    var showItems by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the item enters composition, and showItems stays true on
    // later recompositions. Item 4 waits 140ms, then fades over 180ms.
    LaunchedEffect(Unit) {
        // 每项错开 35ms
        kotlinx.coroutines.delay(index * 35L)
        showItems = true
    }
    val itemAlphaAnim by animateFloatAsState(
        targetValue = if (showItems) 1f else 0f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "bankItemAlpha"
    )
    // The slide goes from 1 to 0 and is scaled by -10dp, so the item starts 10dp above its place
    // and settles at zero offset.
    val itemSlideAnim by animateFloatAsState(
        targetValue = if (showItems) 0f else 1f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "bankItemShift"
    )

    // Recomputed only when the price or bank code changes; a null price gives a null status, which
    // hides the status row below.
    val status = remember(price, bankCode) { price?.let { MarketStatus.of(bankCode, it) } }

    // Modifier order matters: the outer padding stays outside the clipped highlight, clip comes
    // before background so the highlight is rounded, and the inner padding after pressScale is
    // part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = itemAlphaAnim; translationY = (-10.dp.toPx()) * itemSlideAnim }
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(if (selected) c.gold.copy(alpha = 0.12f) else Color.Transparent)
            .pressScale(onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧：银行名 + 状态点 + 状态文字与交易时段
        Column(modifier = Modifier.weight(1f)) {
            Text(BankCatalog.name(bankCode),
                color = if (selected) c.gold else c.textPrimary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontSize = 14.sp)
            if (status != null) {
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val dotColor = when (status.phase) {
                        MarketStatus.Phase.Open -> c.gold
                        MarketStatus.Phase.Idle -> c.textSecondary
                        MarketStatus.Phase.Closed -> c.flat
                    }
                    Box(Modifier.size(5.dp).clip(androidx.compose.foundation.shape.CircleShape).background(dotColor))
                    Spacer(Modifier.width(4.dp))
                    Text("${status.label} · ${MarketStatus.tradingHoursText(bankCode)}",
                        color = c.textSecondary, fontSize = 10.sp)
                }
            }
        }
        // 右侧：价格
        val lp = price?.lastPrice ?: 0.0
        // A missing price is shown as ¥0.00 rather than hiding the text.
        Text("¥${String.format("%.2f", lp)}",
            color = if (selected) c.gold else c.textPrimary, fontWeight = FontWeight.Medium, fontSize = 14.sp)
        // 选中打勾
        if (selected) {
            Spacer(Modifier.width(6.dp))
            // The check icon has no content description because the selected state is also shown
            // by the gold text and background.
            androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.gold)
        }
    }
}
