/*
 * Draws the form inside the key-generation card: a hint line, a row with a tier picker and a count
 * field, and a generate button. The layout nodes are nested in this order: a padded Column holding
 * a Row, and the Row holding a weighted Box with the picker. Each node is opened with start or
 * create and closed with a matching run of end markers and endNode, so that order must not change.
 * The caller owns genTierId and genCount and passes them in. The picker writes genTierId, and the
 * text field writes genCount. The button reads genCount only when tapped and sends resolvedGenTier
 * and the parsed quantity to onGen.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.BackgroundKt
import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.BasicTextFieldKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt
import kotlin.jvm.functions.Function3
import top.draravik.app.data.model.XianyuTier
import top.draravik.app.ui.theme.GoldColors

/**
 * The picker shows and the button submits resolvedGenTier rather than genTierId, so a pick takes
 * effect only when the caller passes back an updated resolvedGenTier.
 */
internal class AdminKeysTabGenerateContent(
    private val colors: GoldColors,
    private val genLoading: Boolean,
    private val resolvedGenTier: String,
    private val onGen: (tierId: String, qty: Int) -> Unit,
    private val tiers: List<XianyuTier>,
    private val genTierId: MutableState<String>,
    private val genCount: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        groupScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the whole body when the caller reports no parameter change and the composer is
        // skipping.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1557186869, changed, -1, "top.draravik.app.ui.profile.AdminKeysTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AdminKeysTab.kt:159)")
        }
        // The column has 14dp padding and 10dp between its children. outerGap is reused later as
        // the horizontal padding of the count field.
        val columnModifier = PaddingKt.padding_3ABfNKs(Modifier.Companion, Dp.constructor_impl(14f))
        val outerGap = 10f
        val columnArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(outerGap))

        // Column
        ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
        // The column measure policy stacks the hint, the row and the button top to bottom, aligned
        // to the start edge.
        val columnPolicy = ColumnKt.columnMeasurePolicy(columnArrangement, Alignment.Companion.getStart(), composer, 6)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val columnLocals = composer.currentCompositionLocalMap
        val columnMaterialized = ComposedModifierKt.materializeModifier(composer, columnModifier)
        val columnConstructor = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        // Layout nodes can only be emitted under a UI applier, and any other applier fails at
        // once.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        // When the composition is new, a fresh layout node is created; on recomposition the
        // existing node is reused in place.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(columnConstructor)
        } else {
            composer.useNode()
        }
        val columnUpdater = Updater.constructor_impl(composer)
        Updater.set_impl_2(columnUpdater, columnPolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(columnUpdater, columnLocals, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        val columnSetKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
        // The composite key hash is written to the node only on first insert or when it differs
        // from the remembered one, which avoids redundant updates.
        if (columnUpdater.inserting || columnUpdater.rememberedValue() != columnKeyHash) {
            columnUpdater.updateRememberedValue(columnKeyHash)
            columnUpdater.apply(columnKeyHash, columnSetKeyHash)
        }
        Updater.set_impl_2(columnUpdater, columnMaterialized, ComposeUiNode.Companion.getSetModifier())
        ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
        // Fixed 12sp hint in the secondary text colour, shown first in the column.
        TextKt.Text__4IGK_g("库存不足时批量生成，写入可发。", null, colors.getTextSecondary_0d7_KjU(), TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058)

        // Row: tier picker and count field
        val rowGap = 8f
        val rowArrangement = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(rowGap))
        ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
        // Children of the row are centred vertically and spaced 8dp apart.
        val rowPolicy = RowKt.rowMeasurePolicy(rowArrangement, Alignment.Companion.getCenterVertically(), composer, 54)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val rowLocals = composer.currentCompositionLocalMap
        val rowMaterialized = ComposedModifierKt.materializeModifier(composer, Modifier.Companion)
        val rowConstructor = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(rowConstructor)
        } else {
            composer.useNode()
        }
        val rowUpdater = Updater.constructor_impl(composer)
        Updater.set_impl_2(rowUpdater, rowPolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(rowUpdater, rowLocals, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        val rowSetKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
        if (rowUpdater.inserting || rowUpdater.rememberedValue() != rowKeyHash) {
            rowUpdater.updateRememberedValue(rowKeyHash)
            rowUpdater.apply(rowKeyHash, rowSetKeyHash)
        }
        Updater.set_impl_2(rowUpdater, rowMaterialized, ComposeUiNode.Companion.getSetModifier())
        ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
        // Weight 1f lets the picker box take whatever width remains after the 64dp count field and
        // the unit label.
        val pickerModifier = RowScope.`weight$default`(RowScopeInstance.INSTANCE, Modifier.Companion, 1.0f, false, 2, null)

        // Box holding the tier picker
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
        val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.getTopStart(), false)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
        val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val boxLocals = composer.currentCompositionLocalMap
        val boxMaterialized = ComposedModifierKt.materializeModifier(composer, pickerModifier)
        val boxConstructor = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(boxConstructor)
        } else {
            composer.useNode()
        }
        val boxUpdater = Updater.constructor_impl(composer)
        Updater.set_impl_2(boxUpdater, boxPolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
        Updater.set_impl_2(boxUpdater, boxLocals, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
        val boxSetKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash()
        if (boxUpdater.inserting || boxUpdater.rememberedValue() != boxKeyHash) {
            boxUpdater.updateRememberedValue(boxKeyHash)
            boxUpdater.apply(boxKeyHash, boxSetKeyHash)
        }
        Updater.set_impl_2(boxUpdater, boxMaterialized, ComposeUiNode.Companion.getSetModifier())
        ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
        // Uses the label of the tier whose id equals resolvedGenTier. If no tier matches,
        // including when the id is blank, a fixed placeholder is shown instead.
        val pickerLabel = tiers.firstOrNull { it.id == resolvedGenTier }?.label ?: "选择档位"
        // Options are passed as id-to-label pairs in the order of tiers.
        val pickerOptions = tiers.map { it.id to it.label }
        composer.startReplaceGroup(-479286646)
        // The pick callback is remembered once without keys. Callers must therefore keep passing
        // the same genTierId state object, because the callback always writes to the first one it
        // captured.
        var onPick = composer.rememberedValue()
        if (onPick === Composer.Companion.getEmpty()) {
            onPick = { it: String ->
                genTierId.value = it
            }
            composer.updateRememberedValue(onPick)
        }
        composer.endReplaceGroup()
        // Passes the label, the option pairs, the selected id and the callback to
        // SettingPickerInline.
        AdminKeysTabKt.SettingPickerInline(pickerLabel, pickerOptions, resolvedGenTier, onPick as (String) -> Unit, composer, 3072)
        // Closes, in order, the box content marker, the box node, its layout marker and the Box
        // marker.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)

        // Reading genCount here subscribes this scope, so each edit to the count recomposes the
        // field with the new text.
        val countText = genCount.value
        // Requests a number keyboard, but this does not stop pasted non-digit text, which the
        // change handler filters out.
        val countOptions = KeyboardOptions(0, null, KeyboardType.Companion.getNumber_PjHm6EE(), 0, null, null, null, 123, null)
        val countStyle = TextStyle(colors.getTextPrimary_0d7_KjU(), TextUnitKt.getSp(14), FontWeight.Companion.getMedium(), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777208, null)
        val cursorBrush = SolidColor(colors.getGold_0d7_KjU(), null)
        // Builds the field styling from the inside out: width 64dp, clip to 8dp rounded corners,
        // card-alt background, 1dp border in the border colour with the same shape, then 10dp
        // horizontal and 8dp vertical inner padding.
        val countModifier = PaddingKt.padding_VpY3zN4(BorderKt.border_xT4_qwU(BackgroundKt.`background_bw27NRU$default`(ClipKt.clip(SizeKt.width_3ABfNKs(Modifier.Companion, Dp.constructor_impl(64f)), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(rowGap))), colors.getCardAlt_0d7_KjU(), null, 2, null), Dp.constructor_impl(1f), colors.getBorder_0d7_KjU(), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(rowGap))), Dp.constructor_impl(outerGap), Dp.constructor_impl(rowGap))
        composer.startReplaceGroup(-1975991014)
        // Remembered without keys for the same reason as the pick callback. For example, typing
        // "12a34" stores "123", and "0099" stays "009".
        var onCountChange = composer.rememberedValue()
        if (onCountChange === Composer.Companion.getEmpty()) {
            // Keep digits only, at most three of them.
            onCountChange = { v: String ->
                genCount.value = v.filter { it.isDigit() }.take(3)
            }
            composer.updateRememberedValue(onCountChange)
        }
        composer.endReplaceGroup()
        // The field shows genCount and writes every edit back through the filtering callback, so
        // the stored text always holds at most three digits.
        BasicTextFieldKt.BasicTextField(countText, onCountChange as (String) -> Unit, countModifier, false, false, countStyle, countOptions, null, true, 0, 0, null, null, null, cursorBrush, null, composer, 102236208, 0, 48792)
        // Unit label drawn to the right of the count field.
        TextKt.Text__4IGK_g("张", null, colors.getTextSecondary_0d7_KjU(), TextUnitKt.getSp(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058)
        // Closes the row content, the row node, its layout marker and the Row marker.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)

        // Generate button
        val buttonText = if (genLoading) "生成中…" else "生成卡密"
        val buttonModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
        // The button is disabled while a generation runs or when no tier id is resolved, so onGen
        // never receives a blank tier from here.
        val canGenerate = !(genLoading || resolvedGenTier.isBlank())
        composer.startReplaceGroup(-444073526)
        // The click lambda captures onGen and resolvedGenTier, so it is rebuilt when either
        // changes. genCount needs no key because its value is read at tap time.
        val keysChanged = composer.changed(onGen) or composer.changed(resolvedGenTier)
        var onGenerate = composer.rememberedValue()
        // Worked values: empty or "abc" gives 10, "0" gives 1, "250" gives 250. The 500 limit is
        // reachable only from text outside this field, since the field keeps at most three digits.
        if (keysChanged || onGenerate === Composer.Companion.getEmpty()) {
            // An unparsable count falls back to 10; otherwise it is clamped to 1..500.
            onGenerate = {
                val count = genCount.value.toIntOrNull()
                onGen(resolvedGenTier, if (count != null) count.coerceIn(1, 500) else 10)
            }
            composer.updateRememberedValue(onGenerate)
        }
        composer.endReplaceGroup()
        // Fills the width, shows the loading label while genLoading is true, and is enabled only
        // when canGenerate holds.
        ProfileChromeKt.ProfilePrimaryButton(buttonText, buttonModifier, null, canGenerate, onGenerate as () -> Unit, composer, 48, 4)
        // Closes the column content, the column node, its layout marker and the Column marker, in
        // the same order as the inner nodes.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // Ends the trace section that was opened at the start only when tracing was active.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
