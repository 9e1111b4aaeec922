/*
 * Renders the pay button's text, choosing the wording by whether a plan is selected and the colour
 * by whether payment is possible.
 */
package top.draravik.app.ui.membership

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import top.draravik.app.data.model.RechargePlan
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.MoneyFmt

internal class PayButtonLabel(
    private val selectedPlan: RechargePlan?,
    private val canPay: Boolean,
    private val c: GoldColors,
) {
    @Composable
    operator fun invoke() {
        // With a selected plan, its price goes through MoneyFmt.yuan into the pay text; with none,
        // a fixed prompt is shown.
        val payLabel = selectedPlan?.let { "支付 ${MoneyFmt.yuan(it.price)} 开通" } ?: "请先选择套餐"
        Text(
            payLabel,
            color = if (canPay) c.onGold else c.textSecondary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
