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
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : kotlin.Function2<androidx.compose.runtime.Composer?, Int, kotlin.Unit> {
    /**
     * Forwards every captured argument and the three captured change masks unchanged, adding the
     * composer and p2 that each call supplies.
     */
    override fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int) {
        marketScreenRowContent(text, price, prices, color, selected, value, alerting, otherValue, onClick, onLongClick, onBankSelected, changed, changed1, changed2, p1, p2)
    }
}
