/*
 * Adds two setting rows, fingerprint unlock and price-change colours, to the caller's column in
 * the order they are called. The class keeps no state of its own. It passes its constructor values
 * through to UnlockSwitchContent, SettingPickerButton and ColorModeMenu, which build each row's
 * trailing control.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.GoldColors

/**
 * 设置组行内容：指纹解锁 · 涨跌颜色。
 */
class SecurityDisplayRowsContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val switchColors: SwitchColors,
    private val unlockEnabled: State<Boolean>,
    private val unlocking: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val colorMode: State<String?>,
    private val colors: GoldColors,
) {

    /**
     * Rows render in call order. Called from a column body with that column's scope.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only this first row draws a divider, so the line falls between the two rows and the
        // group ends without one. The trailing slot creates a new UnlockSwitchContent on each
        // composition and invokes it at once.
        ProfileSettingRow(
            title = "指纹解锁",
            subtitle = "开启后每次进入 App 需验证",
            icon = Icons.Filled.Fingerprint,
            showDivider = true,
            trailing = { UnlockSwitchContent(context, scope, container, switchColors, unlockEnabled, unlocking, snackbar)() },
        )
        // The title reads 绿涨红跌 only when colorMode is exactly "green_up". Any other value, null
        // included, shows 红涨绿跌. The menu lambda hands expanded and dismiss to a new ColorModeMenu
        // on each call.
        ProfileSettingRow(
            title = "涨跌颜色",
            subtitle = "行情与盈亏的涨跌配色",
            icon = Icons.AutoMirrored.Filled.TrendingUp,
            showDivider = false,
            trailing = {
                SettingPickerButton(
                    title = if (colorMode.value == "green_up") "绿涨红跌" else "红涨绿跌",
                    menu = { expanded, dismiss -> ColorModeMenu(colorMode, scope, container, colors)(expanded, dismiss) },
                )
            },
        )
    }

}
