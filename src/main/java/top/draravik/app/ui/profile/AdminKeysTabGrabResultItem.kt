/*
 * Renders the list element at the given index as a GrabResultCard.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.draravik.app.data.model.XianyuGrabResp

private fun adminKeysTabGrabResultItem(
    items: List<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val resp = items[index] as XianyuGrabResp
    GrabResultCard(resp)
}
