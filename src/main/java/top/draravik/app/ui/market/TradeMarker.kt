package top.draravik.app.ui.market

/**
 * 交易记录标记
 */
data class TradeMarker(
    val timeMs: Long,      // 交易时间 (ms)
    val side: String,      // 买卖方向
    val price: Double,     // 成交价格
    val quantityG: Double, // 数量 (g)
)
