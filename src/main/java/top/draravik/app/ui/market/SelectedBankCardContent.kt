/*
 * Wraps one composable call in a class, so the selected-bank card's arguments are captured once as
 * fields and replayed whenever the instance is invoked as a composable lambda.
 */
package top.draravik.app.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import top.draravik.app.data.model.BankPrice

/**
 * Every field is a read-only val and nothing here holds mutable state, so a caller that needs
 * different values must construct a new instance.
 */
class SelectedBankCardContent(
    val code: String,
    val price: BankPrice?,
    val prices: Map<String, BankPrice>,
    val tickColor: Color?,
    val hasHoldings: Boolean,
    val livePnl: Double?,
    val showDailyPnl: Boolean,
    val overridePrice: Double?,
    val onTogglePnlMode: () -> Unit,
    val onGoHoldings: () -> Unit,
    val onSelectBank: (String) -> Unit,
) : @Composable () -> Unit {
    /**
     * Forwards every captured argument unchanged to the selected-bank card; nothing is drawn
     * without a price.
     */
    @Composable
    override fun invoke() {
        if (price != null) {
            SelectedBankCard(code, price, prices, tickColor, hasHoldings, livePnl, showDailyPnl, overridePrice, onTogglePnlMode, onGoHoldings, onSelectBank)
        }
    }
}
