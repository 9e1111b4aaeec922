package top.draravik.app.ui.alerts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.BankCatalog

/**
 * Items of the bank dropdown menu in the window-watch sheet. The selected bank code and the
 * menu's expanded flag are states owned by the caller; picking an item selects it and closes
 * the menu.
 */
internal class WindowWatchSheetBankMenu(
    private val bankChoices: List<String>,
    private val bankCodeState: MutableState<String>,
    bankMenuExpandedState: MutableState<Boolean>,
    private val colors: GoldColors,
) {
    /**
     * Writes go to the caller's state, so the caller sees the new selection and recomposes.
     */
    private var bankCode by bankCodeState
    private var bankMenuExpanded by bankMenuExpandedState

    @Composable
    fun ColumnScope.BankMenuItems() {
                // One item per code, in list order; an empty list shows no items, and a repeated
                // code repeats its item.
                bankChoices.forEach { code ->
                    DropdownMenuItem(
                        text = {
                            Text(BankCatalog.name(code) + if (code == "CZB-JCJ") "（默认）" else "", color = if (code == bankCode) colors.gold else colors.textPrimary)
                        },
                        onClick = remember(bankCodeState, code) {
                            {
                                // The remembered click lambda keeps its identity across
                                // recompositions while the state object and code stay the same.
                                bankCode = code
                                bankMenuExpanded = false
                            }
                        },
                    )
                }
    }
}
