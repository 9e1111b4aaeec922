/*
 * Builds the payment block of a lazy list: a section title, a pay-type picker and a gold pay
 * button. The picker and the button share the payType state. The picker writes the user's choice
 * into it, and the button reads it when tapped and passes it with the selected plan to
 * vm.createOrder. The button is clickable and enabled only while a plan is selected.
 */
package top.draravik.app.ui.membership

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.draravik.app.data.model.RechargePlan
import top.draravik.app.ui.components.GoldButtonBox
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold

internal class PayTypeSection(
    private val selectedPlan: RechargePlan?,
    private val vm: MembershipViewModel,
    private val payType: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Read once into a local so canPay, the click handler and the label all see the same plan.
        val plan = selectedPlan
        // The 190 ms enter delay is later than the 120 ms used by PlanRow.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).enterSlideFade(
                delayMillis = 190,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("支付方式", icon = Icons.Filled.Payment)
            // The picker shows the current value and writes each choice back into the shared
            // state, which recomposes this section.
            PayTypePicker(payType.value) { payType.value = it }
            Spacer(Modifier.height(12.dp))
            val c = Gold.current
            val canPay = plan != null
            GoldButtonBox(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .then(
                        if (canPay) {
                            // payType.value is read at tap time, so the order uses the latest
                            // picked type.
                            Modifier.clickable { plan?.let { vm.createOrder(it, payType.value) } }
                        } else {
                            // Without a plan no click modifier is attached, so taps do nothing,
                            // and enabled gets the same false flag.
                            Modifier
                        },
                    ),
                enabled = canPay,
                label = { PayButtonLabel(plan, canPay, c)() },
            )
        }
    }
}
