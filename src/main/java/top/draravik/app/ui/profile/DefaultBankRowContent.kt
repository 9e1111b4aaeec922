/*
 * Places the default-bank setting in a profile row with a fixed title, subtitle and bank icon, and
 * no divider below it. The trailing slot builds a DefaultBankPickerContent from the same state,
 * scope, container, snackbar host and colors, then calls that instance directly as the slot's
 * content.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.GoldColors

/** 默认监控银行设置行 */
internal class DefaultBankRowContent(
    private val defaultBank: State<String>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val snackbar: SnackbarHostState,
    private val colors: GoldColors,

    ) {
    /**
     * This is an extension on ColumnScope, so it can only be called from inside a column.
     */
    @Composable
    fun ColumnScope.Content() {
        ProfileSettingRow(
            title = "默认监控银行",
            subtitle = "进入行情页时默认选中",
            icon = Icons.Default.AccountBalance,
            showDivider = false,
            trailing = { DefaultBankPickerContent(defaultBank, scope, container, snackbar, colors)() },
        )
    }
}
