/*
 * Collects one buy or sell trade for a holding in a bottom-sheet form and hands it to the caller
 * as a HoldingTradeReq. TradeDialog keeps the direction, price text, quantity text and time of day
 * in remembered state. Each recomposition recomputes canSave from that state, and canSave gates
 * both the confirm button and the body of onConfirm. The time box opens an AlertDialog with a
 * 24-hour TimePicker, whose confirmed values write back into tradeHour and tradeMinute. SideChip
 * draws the two direction toggles, and tradeFieldColors gives both text fields the same Gold theme
 * colors.
 */
package top.draravik.app.ui.holdings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingTradeReq
import top.draravik.app.ui.components.BottomSheetForm
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.MoneyFmt

/**
 * Saves nothing itself: the finished request goes out through onSave. Progress and banner text
 * come from the caller and pass through to BottomSheetForm, and onToastConsumed is the caller's
 * hook for clearing the banner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TradeDialog(
    holding: Holding,
    onDismiss: () -> Unit,
    onSave: (HoldingTradeReq) -> Unit,
    loading: Boolean = false,
    toast: String? = null,
    onToastConsumed: () -> Unit = {},
) {
    val g = Gold.current
    // Holds the literal "buy" or "sell". The same string is sent as HoldingTradeReq.side, and
    // every check in this file compares it against these two literals.
    var side by remember { mutableStateOf("buy") }
    // Prefills the field with MoneyFmt.price of the current price only when that price is non-null
    // and above zero. Otherwise the field starts empty, so confirm stays disabled until the user
    // types a price.
    var price by remember { mutableStateOf(holding.current_price?.takeIf { it > 0 }?.let { MoneyFmt.price(it) } ?: "") }
    var qty by remember { mutableStateOf("") }
    // The Calendar is read once when the dialog is first composed, so the default hour and minute
    // are the opening time, not the moment of saving.
    val calendar = remember { Calendar.getInstance() }
    var tradeHour by remember { mutableIntStateOf(calendar.get(Calendar.HOUR_OF_DAY)) }
    var tradeMinute by remember { mutableIntStateOf(calendar.get(Calendar.MINUTE)) }
    var showTimePicker by remember { mutableStateOf(false) }

    // Gives null for empty text or for text such as "1.2.3", which the digit-and-dot filter still
    // lets through, so canSave stays false.
    val priceVal = price.toDoubleOrNull()
    val qtyVal = qty.toDoubleOrNull()
    // A sell may not exceed the held quantity (with a small floating-point tolerance)
    val canSave = priceVal != null && priceVal > 0 && qtyVal != null && qtyVal > 0 &&
        (side == "buy" || qtyVal <= holding.quantity_g + 1e-9)

    val title = "添加交易 · ${BankCatalog.name(holding.bank_code)}"
    val confirmLabel = if (side == "buy") "确认买入" else "确认卖出"

    // onConfirm checks canSave again even though enabled = canSave, so the !! on priceVal and
    // qtyVal only runs when both parsed to positive numbers.
    BottomSheetForm(
        title = title,
        onDismiss = onDismiss,
        onConfirm = { if (canSave) {
            // Takes the date from the device clock at confirm time. A dialog left open past
            // midnight therefore records the new day with the time picked earlier.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // With tradeHour 9 and tradeMinute 5, the date is followed by " 09:05:00". Seconds are
            // always zero, and Locale.US keeps the digits ASCII.
            val tradeAt = String.format(Locale.US, "%s %02d:%02d:00", date, tradeHour, tradeMinute)
            onSave(HoldingTradeReq(
                side = side,
                price_cny_per_g = priceVal!!,
                quantity_g = qtyVal!!,
                trade_at = tradeAt,
            ))
        } },
        enabled = canSave,
        label = confirmLabel,
        loading = loading,
        banner = toast,
        onClose = onToastConsumed,
    ) {
        Text("方向", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // Tapping a chip only changes side and keeps the typed quantity. That quantity is
        // re-checked against holding.quantity_g on switching to sell, which disables confirm if it
        // is too large.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            SideChip(
                label = "买入",
                selected = side == "buy",
                color = g.up,
                modifier = Modifier.weight(1f),
                onClick = { side = "buy" },
            )
            SideChip(
                label = "卖出",
                selected = side == "sell",
                color = g.down,
                modifier = Modifier.weight(1f),
                onClick = { side = "sell" },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Shows the held grams and average price, so the sell limit is visible before choosing a
        // quantity.
        Text(
            "当前持仓 ${MoneyFmt.grams(holding.quantity_g)} 克 · 均价 ${MoneyFmt.price(holding.avg_price)}",
            color = g.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))
        Text("成交价（元/克）", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = price,
            onValueChange = { price = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = tradeFieldColors(),
        )

        Spacer(Modifier.height(12.dp))
        Text(
            if (side == "buy") "买入克数" else "卖出克数",
            color = g.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = qty,
            onValueChange = { qty = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            supportingText = if (side == "sell") {
                { Text("最多可卖 ${MoneyFmt.grams(holding.quantity_g)} 克", color = g.textSecondary) }
            } else {
                null
            },
            colors = tradeFieldColors(),
        )

        Spacer(Modifier.height(12.dp))
        Text("操作时间（实际成交时间）", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // Tapping only sets showTimePicker. The picker itself is composed after BottomSheetForm,
        // in the if block below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, g.border, RoundedCornerShape(10.dp))
                .background(g.cardAlt)
                .clickable { showTimePicker = true }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the chosen time as zero-padded 24-hour HH:mm, the same fields that later go
            // into tradeAt.
            Text(
                String.format(Locale.US, "%02d:%02d", tradeHour, tradeMinute),
                color = g.textPrimary,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Notice under the time box saying the trade is entered for today only.
        Text(
            "记入今天：只影响今日持仓与收益，不会改写昨天及更早日期的月历",
            color = g.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (showTimePicker) {
        // The picker state lives inside the if block and leaves composition when the picker
        // closes. Each opening therefore starts from the current tradeHour and tradeMinute.
        val timePickerState = rememberTimePickerState(
            initialHour = tradeHour,
            initialMinute = tradeMinute,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    tradeHour = timePickerState.hour
                    tradeMinute = timePickerState.minute
                    showTimePicker = false
                }) { Text("确定", color = g.gold) }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) { Text("取消", color = g.textSecondary) }
            },
            text = { TimePicker(state = timePickerState) },
        )
    }
}

/**
 * A selected chip uses the given color for its border and text, with a fill at 14% alpha of that
 * color. An unselected chip falls back to the theme's border and cardAlt colors.
 */
@Composable
private fun SideChip(
    label: String,
    selected: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val g = Gold.current
    // The clip comes before background and clickable, so both the fill and the touch ripple stay
    // inside the rounded corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .border(
                width = 1.dp,
                color = if (selected) color else g.border,
                shape = RoundedCornerShape(10.dp),
            )
            .background(if (selected) color.copy(alpha = 0.14f) else g.cardAlt)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) color else g.textPrimary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * Reads Gold.current, so it can only be called from a composable. The price and quantity fields
 * share it, and focus switches the border and cursor to the gold color.
 */
@Composable
private fun tradeFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Gold.current.textPrimary,
    unfocusedTextColor = Gold.current.textPrimary,
    focusedContainerColor = Gold.current.cardAlt,
    unfocusedContainerColor = Gold.current.cardAlt,
    cursorColor = Gold.current.gold,
    focusedBorderColor = Gold.current.gold,
    unfocusedBorderColor = Gold.current.border,
    focusedLabelColor = Gold.current.textSecondary,
    unfocusedLabelColor = Gold.current.textSecondary,
)
