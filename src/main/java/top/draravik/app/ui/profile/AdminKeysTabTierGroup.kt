/*
 * Draws one lazy-list item that wraps the tier list in a ProfileGroup card. The group's content is
 * AdminKeysTabTierRows, which receives the tiers, their stock rows, the grab callback and the id of
 * the tier being grabbed. Whether that id is null is passed as a separate busy flag.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.Composable
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

@Composable
internal fun AdminKeysTabTierGroup(
    grabbingTierId: String?,
    tiers: List<XianyuTier>,
    stockMap: Map<String, XianyuStockRow>,
    c: GoldColors,
    onGrab: (String) -> Unit,
) {
    ProfileGroup {
        with(AdminKeysTabTierRows(tiers, stockMap, grabbingTierId, grabbingTierId != null, c, onGrab)) { invoke() }
    }
}
