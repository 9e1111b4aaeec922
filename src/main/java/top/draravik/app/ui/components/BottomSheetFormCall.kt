/*
 * Stores every argument of a bottom-sheet form call so that the call can be run again later with
 * only a composer and a changed mask supplied.
 */
package top.draravik.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

private class BottomSheetFormCall(
    private val title: String, private val onDismiss: () -> Unit, private val onConfirm: (() -> Unit)?,
    private val isEnabled: Boolean,
    private val banner: String?,
    private val icon: ImageVector?,
    private val isLoading: Boolean,
    private val hint: String?, private val onClose: (() -> Unit)?,
    private val label: String?, private val onAction: (() -> Unit)?,
    private val content: @Composable ColumnScope.() -> Unit,
    private val changed: Int, private val changed1: Int, private val default: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The stored changed, changed1 and default masks are passed as well as the invoke's own
        // changed argument; the field values are reached through this because the parameter
        // shadows the field.
        runBottomSheetForm(title, onDismiss, onConfirm, isEnabled, banner, icon, isLoading, hint, onClose, label, onAction, content, this.changed, this.changed1, this.default, composer, changed)
    }
}
