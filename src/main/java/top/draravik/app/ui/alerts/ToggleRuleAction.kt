/*
 * Toggles one rule by its id through the view model when invoked.
 */
package top.draravik.app.ui.alerts

import top.draravik.app.data.model.AlertRule

internal class ToggleRuleAction(private val vm: AlertsViewModel, private val rule: AlertRule) :
    () -> Unit {
    override fun invoke() {
        vm.toggle(rule.id)
    }
}
