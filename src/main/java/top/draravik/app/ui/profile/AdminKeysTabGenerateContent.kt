/*
 * Draws the form inside the key-generation card: a hint line, a row with a tier picker and a count
 * field, and a generate button. The layout nodes are nested in this order: a padded Column holding
 * a Row, and the Row holding a weighted Box with the picker.
 * The caller owns genTierId and genCount and passes them in. The picker writes genTierId, and the
 * text field writes genCount. The button reads genCount only when tapped and sends resolvedGenTier
 * and the parsed quantity to onGen.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

/**
 * The picker shows and the button submits resolvedGenTier rather than genTierId, so a pick takes
 * effect only when the caller passes back an updated resolvedGenTier.
 */
@Composable
internal fun AdminKeysTabGenerateContent(
    colors: GoldColors,
    genLoading: Boolean,
    resolvedGenTier: String,
    onGen: (tierId: String, qty: Int) -> Unit,
    tiers: List<XianyuTier>,
    genTierId: MutableState<String>,
    genCount: MutableState<String>,
) {
    // The column has 14dp padding and 10dp between its children. outerGap is reused later as the
    // horizontal padding of the count field.
    val outerGap = 10.dp
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(outerGap)) {
        // Fixed 12sp hint in the secondary text colour, shown first in the column.
        Text("库存不足时批量生成，写入可发。", color = colors.textSecondary, fontSize = 12.sp)

        // Row: tier picker and count field. Children are centred vertically and spaced 8dp apart.
        val rowGap = 8.dp
        Row(horizontalArrangement = Arrangement.spacedBy(rowGap), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the picker box take whatever width remains after the 64dp count field
            // and the unit label.
            Box(Modifier.weight(1f)) {
                // Uses the label of the tier whose id equals resolvedGenTier. If no tier matches,
                // including when the id is blank, a fixed placeholder is shown instead.
                SettingPickerInline(
                    label = tiers.firstOrNull { it.id == resolvedGenTier }?.label ?: "选择档位",
                    options = tiers.map { it.id to it.label },
                    selected = resolvedGenTier,
                ) { genTierId.value = it }
            }
            // Requests a number keyboard, but this does not stop pasted non-digit text, which the
            // change handler filters out. For example, typing "12a34" stores "123", and "0099"
            // stays "009".
            BasicTextField(
                value = genCount.value,
                onValueChange = { v -> genCount.value = v.filter { it.isDigit() }.take(3) },
                // Width 64dp, clip to 8dp rounded corners, card-alt background, 1dp border in the
                // border colour with the same shape, then 10dp horizontal and 8dp vertical padding.
                modifier = Modifier
                    .width(64.dp)
                    .clip(RoundedCornerShape(rowGap))
                    .background(colors.cardAlt)
                    .border(1.dp, colors.border, RoundedCornerShape(rowGap))
                    .padding(horizontal = outerGap, vertical = rowGap),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(colors.gold),
            )
            // Unit label drawn to the right of the count field.
            Text("张", color = colors.textSecondary, fontSize = 13.sp)
        }

        // The button is disabled while a generation runs or when no tier id is resolved, so onGen
        // never receives a blank tier from here.
        val canGenerate = !(genLoading || resolvedGenTier.isBlank())
        // Worked values: empty or "abc" gives 10, "0" gives 1, "250" gives 250, "999" gives 500.
        ProfilePrimaryButton(
            text = if (genLoading) "生成中…" else "生成卡密",
            modifier = Modifier.fillMaxWidth(),
            primary = canGenerate,
        ) {
            // An unparsable count falls back to 10; otherwise it is clamped to 1..500.
            val count = genCount.value.toIntOrNull()
            onGen(resolvedGenTier, if (count != null) count.coerceIn(1, 500) else 10)
        }
    }
}
