package top.draravik.app.ui.market

/** Visual marker for an alert threshold on the price chart. */
data class AlertPriceLine(
    val price: Double,
    val alertType: String,
    /** Label drawn beside the line. */
    val label: String,
)
