package top.draravik.app.ui.market

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Original file: MarketScreen.kt
internal class SelectedBankCardMenu(
    private val prices: Map<String, top.draravik.app.data.model.BankPrice>,
    private val code: String,
    private val onSelectBank: (String) -> kotlin.Unit,
    private val bankMenu: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (ColumnScope) -> kotlin.Unit {
    /** The menu body; selecting a bank closes the menu before the selection callback runs. */
    @Composable
    override fun invoke(dropdownScope: ColumnScope) {
        BankMenuContent(prices, code, onSelectBank, onDismiss = { bankMenu.value = false })
    }
}
