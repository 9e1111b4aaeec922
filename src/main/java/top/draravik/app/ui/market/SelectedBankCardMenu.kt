package top.draravik.app.ui.market

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import top.draravik.app.util.BankCatalog

// Original file: MarketScreen.kt
internal class SelectedBankCardMenu(
    private val prices: Map<String, top.draravik.app.data.model.BankPrice>,
    private val code: String,
    private val onSelectBank: (String) -> kotlin.Unit,
    private val bankMenu: androidx.compose.runtime.MutableState<Boolean>,
) : kotlin.Function3<androidx.compose.foundation.layout.ColumnScope, androidx.compose.runtime.Composer, Int, kotlin.Unit> {
    override fun invoke(
        dropdownScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the change mask ANDed with 0x11 equals 16 and the composer is skipping, the
        // previous output is kept and the menu items are not rebuilt.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // One item per catalog code, in catalog order; a code missing from prices gets a null
        // price.
        BankCatalog.CODES.forEachIndexed { index, bankCode ->
            val price = prices[bankCode]
            val isSelected = bankCode == code
            // Click handler is cached per (onSelectBank, bankCode) pair
            composer.startReplaceGroup(-457064294)
            val inputsChanged = composer.changed(onSelectBank) or composer.changed(bankCode)
            val cached = composer.rememberedValue()
            val onClick: () -> kotlin.Unit
            // A new handler is built only when an input changed or nothing is stored yet, so
            // BankMenuItem otherwise receives the same instance.
            if (inputsChanged || cached == Composer.Empty) {
                // The menu closes before the selection callback runs.
                onClick = {
                    bankMenu.value = false
                    onSelectBank(bankCode)
                }
                composer.updateRememberedValue(onClick)
            } else {
                @Suppress("UNCHECKED_CAST")
                onClick = cached as () -> kotlin.Unit
            }
            composer.endReplaceGroup()
            BankMenuItem(index, bankCode, price, isSelected, onClick, composer, 0)
        }
    }
}
