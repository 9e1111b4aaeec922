/*
 * Opens the rule editor dialog for one rule when invoked.
 */
package top.draravik.app.ui.alerts

import androidx.compose.runtime.MutableState
import top.draravik.app.data.model.AlertRule

internal class EditRuleAction(
    private val rule: AlertRule,
    private val editingRule: MutableState<AlertRule?>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before the dialog is shown, so it opens with this rule present.
        editingRule.value = rule
        showDialog.value = true
    }
}
