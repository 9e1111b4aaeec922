package top.draravik.app.ui.market

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.draravik.app.data.model.BankPrice

internal class BankDropdownMenuContent(
    private val prices: Map<String, BankPrice>,
    private val currentCode: String,
    private val onSelectBank: (String) -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /** The menu body; selecting a bank closes the menu before the selection callback runs. */
    @Composable
    override fun invoke(dropdownScope: ColumnScope) {
        BankMenuContent(prices, currentCode, onSelectBank, onDismiss = { menuOpen.value = false })
    }
}
