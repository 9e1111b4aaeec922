package top.draravik.app.ui.market

/** Y 轴缩放：最小值 yMin 与跨度 yRange，附带 key */
internal class YScale(
    val key: String,
    val yMin: Double,
    val yRange: Double,
)
