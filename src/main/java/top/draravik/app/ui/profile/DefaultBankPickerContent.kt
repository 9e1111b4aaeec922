/*
 * Shows a picker button titled with the display name of the stored default bank code, whose menu
 * lists every code in BankCatalog.CODES in catalog order. Picking a different bank closes the
 * menu, then, in the supplied coroutine scope, saves the code through the container's token store
 * and shows a confirmation snackbar. The title and the highlight both come from defaultBank, which
 * this class reads but never writes.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.BankCatalog

/** 默认银行 picker：列出 BankCatalog 中的全部银行。 */
class DefaultBankPickerContent(
    private val defaultBank: State<String>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snackbar: SnackbarHostState,
    private val colors: GoldColors,
) {
    @Composable
    operator fun invoke() {
        SettingPickerButton(title = BankCatalog.name(defaultBank.value)) { _, dismiss ->
            BankCatalog.CODES.forEachIndexed { i, code ->
                val selected = defaultBank.value == code
                StaggerMenuItem(
                    index = i, selected = selected,
                    onClick = {
                        dismiss()
                        if (defaultBank.value != code) {
                            // Picking the bank that is already the default only closes the menu,
                            // with no save and no snackbar.
                            scope.launch {
                                container.tokenStore.saveDefaultMarketBank(code)
                                // This runs after the save returns in the same coroutine, so if
                                // the save throws, no snackbar appears.
                                snackbar.showSnackbar("默认银行已设为${BankCatalog.name(code)}")
                            }
                        }
                    },
                ) {
                    // The weight of 1f lets the name fill the rest of the row. The current default
                    // is drawn in gold at SemiBold, and the other banks in the primary text colour
                    // at Normal.
                    Text(
                        BankCatalog.name(code), Modifier.weight(1f),
                        color = if (defaultBank.value == code) colors.gold else colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = if (defaultBank.value == code) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }

}
