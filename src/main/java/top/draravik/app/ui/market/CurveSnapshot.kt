package top.draravik.app.ui.market

import top.draravik.app.data.model.Candle

/** Cached curve inputs: signature key, candles, Y-range and time window. */
internal class CurveSnapshot(
    val key: String,
    val candles: List<Candle>,
    val yMin: Double,
    val yRange: Double,
    val winStart: Long,
    val winEnd: Long,
    val isRealtime: Boolean,
    val maxGapMs: Long,
)
