/*
 * Wraps the key-generation form in a ProfileGroup as one lazy-list item and passes every argument
 * on to AdminKeysTabGenerateContent unchanged.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

/**
 * genTierId and genCount are MutableState objects owned by the caller, so edits made in the form
 * are seen by that caller.
 */
private fun adminKeysTabGenerateGroup(
    c: GoldColors,
    genLoading: Boolean,
    resolvedGenTier: String,
    onGen: (String, Int) -> Unit,
    tiers: List<XianyuTier>,
    genTierId: MutableState<String>,
    genCount: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    ProfileGroup {
        AdminKeysTabGenerateContent(
            colors = c,
            genLoading = genLoading,
            resolvedGenTier = resolvedGenTier,
            onGen = onGen,
            tiers = tiers,
            genTierId = genTierId,
            genCount = genCount
        )
    }
}
