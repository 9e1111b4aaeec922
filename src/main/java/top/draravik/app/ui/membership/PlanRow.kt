/*
 * Shows the recharge plans as a horizontally scrolling row inside one lazy-list item, sliding in
 * after a 120 ms delay. Each entry is drawn by PlanItem, which gets the whole list, the shared
 * selected-id state and its index. Selection therefore lives in selectedPlanId, not in this class.
 */
package top.draravik.app.ui.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.draravik.app.data.model.RechargePlan
import top.draravik.app.ui.components.enterSlideFade

internal class PlanRow(
    private val plans: State<List<RechargePlan>>,
    private val selectedPlanId: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val listAnim = Modifier.enterSlideFade(
            delayMillis = 120,
        )
        LazyRow(
            modifier = listAnim,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // One snapshot of plans.value feeds count, key and items, so they always agree. A new
            // list recomposes the row.
            val carousel = plans.value
            // Plan ids serve as item keys, so they must be unique. Entries then keep their
            // identity when the list changes order.
            items(
                count = carousel.size,
                key = { carousel[it].id },
            ) { index ->
                PlanItem(carousel, selectedPlanId, index)
            }
        }
    }
}
