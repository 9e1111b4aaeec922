/*
 * Renders three notification setting rows: an ongoing-notification switch, a live-price switch and
 * a bank picker. The two switches pass their State, scope and container on to MonitorOngoingSwitch
 * and MonitorLivePriceSwitch. The picker reads monitorBank to label its button and to mark the
 * selected item. Choosing a different bank launches saveMonitorBankAndNotify in scope, and this
 * class never writes any of the State values itself.
 */
package top.draravik.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.draravik.app.di.AppContainer
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.BankCatalog

/**
 * 通知设置分组里的「常驻通知」「实时金价」「通知显示银行」三行。
 */
class NotificationBarRowsContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val switchColors: SwitchColors,
    private val monitorOngoing: State<Boolean>,
    private val monitorLivePrice: State<Boolean>,
    private val monitorBank: State<String>,
    private val colors: GoldColors
) {
    /**
     * Each trailing switch is remembered on the values it reads, so it is rebuilt only when one of
     * them changes. The live-price row also keys on monitorOngoing because its content reads that
     * switch too.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // 常驻通知开关
        ProfileSettingRow(
            title = "常驻通知",
            subtitle = "关闭后不再显示「金价监控中」，预警仍会送达",
            icon = Icons.Filled.Notifications,
            showDivider = true,
            trailing = { remember(scope, container, context, switchColors, monitorOngoing) { MonitorOngoingSwitch(scope, container, context, switchColors, monitorOngoing) }.Content() }
        )

        // 实时金价：在常驻通知上显示所选银行的现价
        ProfileSettingRow(
            title = "实时金价",
            subtitle = "在常驻通知上显示所选银行现价",
            icon = Icons.Filled.ShowChart,
            showDivider = true,
            trailing = { remember(scope, container, context, switchColors, monitorLivePrice, monitorOngoing) { MonitorLivePriceSwitch(scope, container, context, switchColors, monitorLivePrice, monitorOngoing) }.Content() }
        )

        // 通知显示的银行，通过弹出的选择列表切换
        ProfileSettingRow(
            title = "通知显示银行",
            subtitle = "默认浙商（开市时间最长）；休市时通知会标注",
            icon = Icons.Filled.AccountBalance,
            showDivider = false,
            trailing = {
                SettingPickerButton(BankCatalog.name(monitorBank.value)) { _, dismiss ->
                    BankCatalog.CODES.forEachIndexed { index, code ->
                        val selected = monitorBank.value == code
                        // 点选后先关闭弹层；只有选了不同的银行才去保存
                        val onClick = remember(dismiss, code, monitorBank, scope, container, context) {
                            {
                                // Dismiss runs first and synchronously, so the picker closes
                                // without waiting for the save coroutine.
                                dismiss()
                                // Reads monitorBank.value at tap time rather than the captured
                                // selected flag, so tapping the bank already shown only closes the
                                // picker and saves nothing.
                                if (monitorBank.value != code) {
                                    // The save runs as a coroutine in the class's scope, so the
                                    // click handler returns at once; context is passed to it
                                    // unchanged.
                                    scope.launch { saveMonitorBankAndNotify(container, code, context) }
                                }
                            }
                        }
                        // index is the bank's position in BankCatalog.CODES, for example 0 for the
                        // first code. onClick is remembered on its keys, so each item keeps the
                        // same lambda across recompositions until one of those keys changes.
                        StaggerMenuItem(
                            index = index,
                            selected = selected,
                            onClick = onClick,
                            content = { with(BankOptionContent(code, colors, monitorBank)) { Content() } }
                        )
                    }
                }
            }
        )
    }
}
