package top.draravik.app.ui.market

// Original file: MarketScreen.kt
class MarketScreenExternalLambda14(
    val text: String,
    val price: top.draravik.app.data.model.BankPrice?,
    val prices: Map<String, top.draravik.app.data.model.BankPrice>,
    val color: androidx.compose.ui.graphics.Color,
    val selected: Boolean,
    val value: Double?,
    val alerting: Boolean,
    val otherValue: Double?,
    val onClick: () -> kotlin.Unit,
    val onLongClick: () -> kotlin.Unit,
    val onBankSelected: (String) -> kotlin.Unit,
) : @androidx.compose.runtime.Composable () -> kotlin.Unit {
    /**
     * Forwards every captured argument unchanged to the selected-bank card; nothing is drawn
     * without a price.
     */
    @androidx.compose.runtime.Composable
    override fun invoke() {
        if (price != null) {
            SelectedBankCard(text, price, prices, color, selected, value, alerting, otherValue, onClick, onLongClick, onBankSelected)
        }
    }
}
