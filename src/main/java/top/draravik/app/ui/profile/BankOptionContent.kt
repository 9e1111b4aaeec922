/*
 * Draws one bank entry of a menu as a label that fills the rest of its row. The label is the
 * catalog name for the code. It turns gold and semibold only when the code equals the monitored
 * bank. Each option reads the shared monitorBank state, so a change there recomposes every option,
 * and the highlight moves to the new match.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import top.draravik.app.ui.theme.GoldColors
import top.draravik.app.util.BankCatalog

/** 监控银行菜单项内容，当前选中项高亮 */
internal class BankOptionContent(
    private val code: String,
    private val colors: GoldColors,
    private val monitorBank: State<String>,

    ) {
    @Composable
    fun RowScope.Content() {
        val name = BankCatalog.name(code)
        val bank by monitorBank
        // An exact string comparison. If no option's code equals the stored value, no option is
        // highlighted.
        val selected = bank == code
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = if (selected) colors.gold else colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
