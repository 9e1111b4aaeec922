/*
 * Shows a bottom-sheet form for adding a gold holding (when holding is null) or editing one, and
 * hands the result to onSave as a HoldingUpsertReq. The bank, average price and quantity live in
 * local Compose state seeded from holding. Validity is worked out again from those strings on
 * every recomposition and gates both the confirm button and the save itself. Saving, the loading
 * spinner and the toast banner are driven by the caller through saving, toast and onToastConsumed.
 */
package top.draravik.app.ui.holdings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.ui.components.BottomSheetForm
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.BankCatalog

/** 底部抽屉：新增 (holding=null) / 编辑一条持仓。 */
@Composable
fun HoldingDialog(
    holding: Holding?,
    onDismiss: () -> Unit,
    onSave: (HoldingUpsertReq) -> Unit,
    saving: Boolean = false,
    toast: String? = null,
    onToastConsumed: () -> Unit = {},
) {
    val g = Gold.current
    // remember has no key, so these fields take their values from holding only the first time this
    // dialog enters composition. With no holding, the bank defaults to the first catalog code,
    // which needs BankCatalog.CODES to be non-empty because first() throws on an empty list.
    var bankCode by remember { mutableStateOf(holding?.bank_code ?: BankCatalog.CODES.first()) }
    var avgPrice by remember { mutableStateOf(holding?.avg_price?.toString() ?: "") }
    var quantity by remember { mutableStateOf(holding?.quantity_g?.toString() ?: "") }
    var bankMenuExpanded by remember { mutableStateOf(false) }

    // The text fields hold raw strings, so they are parsed here on each recomposition. Anything
    // unparseable, including "" or "1.2.3", becomes null.
    val avgValue = avgPrice.toDoubleOrNull()
    val qtyValue = quantity.toDoubleOrNull()
    // Both values must parse and be strictly positive. For example, ".5" and "10" give 0.5 and
    // 10.0 and pass, while "0" or an empty field fails.
    val valid = avgValue != null && avgValue > 0 && qtyValue != null && qtyValue > 0

    // While valid is false, the confirm button is disabled.
    BottomSheetForm(
        title = if (holding == null) "新增持仓" else "编辑持仓",
        onDismiss = onDismiss,
        onConfirm = {
            if (valid) onSave(
                HoldingUpsertReq(
                    bank_code = bankCode,
                    avg_price = avgValue!!,
                    quantity_g = qtyValue!!,
                ),
            )
        },
        enabled = valid,
        loading = saving,
        banner = toast,
        onClose = onToastConsumed,
    ) {
        // 银行（下拉选择）
        Text("银行", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // The Box is the anchor for the DropdownMenu, so the menu opens positioned against the
        // clickable row that shows the current bank.
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, g.border, RoundedCornerShape(10.dp))
                    .background(g.cardAlt)
                    .clickable { bankMenuExpanded = true }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight takes up the spare width, which pushes the arrow icon to the row's
                // right edge.
                Text(
                    text = BankCatalog.name(bankCode),
                    color = g.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "选择银行", tint = g.textSecondary)
            }
            // The menu only closes when the user dismisses it or picks a bank. In both cases
            // bankMenuExpanded is reset.
            DropdownMenu(
                expanded = bankMenuExpanded,
                onDismissRequest = { bankMenuExpanded = false },
                modifier = Modifier.background(g.card).width(240.dp),
            ) {
                // There is one item per catalog code, in catalog order. Picking an item stores its
                // code, not its display name.
                BankCatalog.CODES.forEach { code ->
                    DropdownMenuItem(
                        text = { Text(BankCatalog.name(code), color = g.textPrimary) },
                        onClick = {
                            bankCode = code
                            bankMenuExpanded = false
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("成本均价（元/克）", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // The filter keeps only digits and dots, so minus signs and other characters are dropped
        // as they are typed. Several dots can still get through and are caught by the parse above.
        OutlinedTextField(
            value = avgPrice,
            onValueChange = { avgPrice = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = fieldColors(),
        )

        Spacer(Modifier.height(12.dp))
        Text("持有克数", color = g.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // Quantity uses the same digit-and-dot filter and the same positive-number rule as the
        // price field.
        OutlinedTextField(
            value = quantity,
            onValueChange = { quantity = it.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            colors = fieldColors(),
        )

        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Gold.current.textPrimary,
    unfocusedTextColor = Gold.current.textPrimary,
    focusedContainerColor = Gold.current.cardAlt,
    unfocusedContainerColor = Gold.current.cardAlt,
    cursorColor = Gold.current.gold,
    focusedBorderColor = Gold.current.gold,
    unfocusedBorderColor = Gold.current.border,
)
