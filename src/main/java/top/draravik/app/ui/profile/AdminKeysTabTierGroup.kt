/*
 * Draws one lazy-list item that wraps the tier list in a ProfileGroup card. The group's content is
 * AdminKeysTabTierGroupBody, which receives the tiers, their stock rows, the grab callback and the
 * id of the tier being grabbed. Whether that id is null is passed as a separate busy flag.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import kotlin.jvm.functions.Function3
import top.draravik.app.data.model.XianyuStockRow
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

internal class AdminKeysTabTierGroup(
    private val grabbingTierId: String?,
    private val tiers: List<XianyuTier>,
    private val stockMap: Map<String, XianyuStockRow>,
    private val c: GoldColors,
    private val onGrab: (String) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Compose's skip check: when the caller marks the parameters unchanged and the composer
        // allows skipping, the previous output is kept and nothing below runs.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2091289804, changed, -1, "top.draravik.app.ui.profile.AdminKeysTab.<anonymous>.<anonymous>.<anonymous> (AdminKeysTab.kt:119)")
        }
        // The body lambda is remembered by the composer, so the same instance is reused across
        // recompositions while its captured values stay unchanged.
        ProfileChromeKt.ProfileGroup(
            null,
            null,
            ComposableLambdaKt.rememberComposableLambda(-961705353, true, AdminKeysTabTierGroupBody(tiers, stockMap, grabbingTierId, grabbingTierId != null, c, onGrab), composer, 54),
            composer,
            384,
            3
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
