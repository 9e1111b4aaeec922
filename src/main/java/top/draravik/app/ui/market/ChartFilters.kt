package top.draravik.app.ui.market

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long

import top.draravik.app.data.model.Candle

const val REALTIME_FROZEN_RUN_MS = 180_000L
const val REALTIME_MAX_FORWARD_FILL_SEC = 40L
const val REALTIME_RAW_MAX_POINTS = 2400
const val REALTIME_SEAM_MS = 40_000L
const val REALTIME_SLOT_SEC = 20L
const val REALTIME_WINDOW_MS = 3_600_000L

/**
 * Keep only candles with a positive price; the 5d period collapses frozen runs and
 * compresses unchanged prices, realtime is capped to [REALTIME_RAW_MAX_POINTS].
 */
fun prepareChartCandles(candles: List<Candle>, period: String): List<Candle> {
    // Filtering comes first because the 5d helpers dereference value with !!.
    var list = candles.filter {
        val v = it.value
        v != null && v > 0.0
    }
    if (period == "5d") {
        list = compressUnchangedPrices(collapseFrozenRunsWithShift(list, 3_600_000L, 1_800_000L))
    }
    if (period == "realtime") return capRealtimeRaw(list)
    return list
}

/**
 * Drop repeats within runs of consecutive identical close prices (keep the first tick
 * of each run; the final run ends on the last candle). Used for the 5d period.
 */
fun compressUnchangedPrices(candles: List<Candle>): List<Candle> {
    if (candles.size <= 2) return candles
    val out = ArrayList<Candle>(candles.size)
    out.add(candles.first())
    for (i in 1 until candles.size) {
        val c = candles[i]
        // Prices are compared after rounding to cents, so ticks that differ by less than 0.005
        // count as unchanged.
        if (priceKey(c.value!!) != priceKey(out.last().value!!)) {
            out.add(c)
        }
    }
    val last = candles.last()
    if (priceKey(last.value!!) != priceKey(out.last().value!!)) {
        out.add(last)
    } else if (out.last() !== last) {
        // The final flat run keeps one point but takes the newest candle, so the line reaches the
        // latest time.
        out[out.lastIndex] = last
    }
    return out
}

/**
 * Cent key: 2350.004 and 2350.001 both give 235000.
 */
private fun priceKey(v: Double): Long = Math.round(v * 100.0)

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own formats.
 */
private val sdfCache = ThreadLocal.withInitial { HashMap<String, SimpleDateFormat>() }

fun candleTimeMs(c: Candle): Long {
    val el = c.time ?: return 0L
    return try {
        val p = el as? JsonPrimitive ?: return 0L
        if (p.isString) {
            val s = p.contentOrNull?.trim() ?: return 0L
            if (s.isEmpty()) return 0L
            // Dispatch on length so one format per pattern is cached per thread.
            val pattern = if (s.length >= 19) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd"
            // Only the first 19 or 10 characters are parsed, using the JVM default time zone.
            sdfCache.get()!!.getOrPut(pattern) {
                SimpleDateFormat(pattern, Locale.US)
            }.parse(s.take(pattern.length))?.time ?: 0L
        } else {
            val n = p.long
            // Ten-digit values are epoch seconds, e.g. 1,700,000,000 becomes 1,700,000,000,000 ms;
            // other numbers pass through as milliseconds.
            if (n in 1_000_000_000L..9_999_999_999L) n * 1000L else n
        }
    } catch (_: Exception) {
        // Any unparseable time yields 0, which the realtime and shift code skip.
        0L
    }
}

/** Percent change from the first to the last candle. */
fun hourTrend(candles: List<Candle>): String? {
    if (candles.size < 2) return null
    val first = candles.first().value ?: return null
    val last = candles.last().value ?: return null
    if (first <= 0.0 || last <= 0.0) return null
    val pct = (last - first) / first * 100.0
    val sign = if (pct >= 0.0) "+" else ""
    // Formats in the default locale, e.g. 2000 to 2010 gives "+0.50%".
    return String.format("$sign%.2f%%", pct)
}

/**
 * Remove frozen runs (price unchanged for longer than [maxFrozenMs]).
 *
 * For one time shift per run instead, see [collapseFrozenRunsWithShift].
 */
fun dropFrozenRuns(
    candles: List<Candle>,
    maxFrozenMs: Long = 3_600_000L,
): List<Candle> {
    if (candles.size < 3) return candles
    val out = ArrayList<Candle>(candles.size)
    var runStart = 0
    // Running to size flushes the last run; single-candle runs span 0 ms and are always kept.
    for (i in 1..candles.size) {
        val breakRun = i == candles.size || priceKey(candles[i].value!!) != priceKey(candles[runStart].value!!)
        if (!breakRun) continue
        val frozenLen = candleTimeMs(candles[i - 1]) - candleTimeMs(candles[runStart])
        if (frozenLen <= maxFrozenMs) {
            for (j in runStart until i) out.add(candles[j])
        }
        runStart = i
    }
    return out
}

/**
 * Collapse frozen runs longer than [maxFrozenMs] to their last point and shift earlier
 * candles forward in chart time, so the x-axis stays contiguous with a [seamMs] gap
 * per collapsed run.
 */
fun collapseFrozenRunsWithShift(
    candles: List<Candle>,
    maxFrozenMs: Long,
    seamMs: Long,
): List<Candle> {
    if (candles.size < 3) return candles
    val out = ArrayList<Candle>(candles.size)
    var shiftMs = 0L
    // Walking newest to oldest means the shift only ever lands on older candles; the newest keeps
    // its real time.
    var i = candles.lastIndex
    while (i >= 0) {
        var runStart = i
        while (runStart > 0 && priceKey(candles[runStart - 1].value!!) == priceKey(candles[i].value!!)) {
            runStart--
        }
        val frozenLen = candleTimeMs(candles[i]) - candleTimeMs(candles[runStart])
        if (frozenLen > maxFrozenMs) {
            out.add(shiftCandle(candles[i], shiftMs))
            // E.g. a run spanning 18,000,000 ms with a 1,800,000 seam moves every older candle
            // 16,200,000 ms later.
            shiftMs += frozenLen - seamMs
        } else {
            for (j in i downTo runStart) {
                out.add(shiftCandle(candles[j], shiftMs))
            }
        }
        i = runStart - 1
    }
    // out was filled newest first; asReversed gives an ascending view without copying.
    return out.asReversed()
}

private fun shiftCandle(c: Candle, shiftMs: Long): Candle {
    val rawMs = candleTimeMs(c)
    val orig = if (c.origTimeMs > 0L) c.origTimeMs else rawMs
    // origTimeMs is set only once, so repeated shifting keeps the first real timestamp.
    if (shiftMs <= 0L) return if (c.origTimeMs > 0L) c else c.copy(origTimeMs = orig)
    val p = c.time as? JsonPrimitive ?: return c.copy(origTimeMs = orig)
    // String times are not shifted; only the original time is recorded.
    if (p.isString) return c.copy(origTimeMs = orig)
    if (rawMs <= 0L) return c
    // Written back as epoch seconds, which candleTimeMs reads as seconds again.
    return c.copy(time = JsonPrimitive((rawMs + shiftMs) / 1000L), origTimeMs = orig)
}

/** Cap realtime raw payload to the newest [REALTIME_RAW_MAX_POINTS] candles. */
fun capRealtimeRaw(candles: List<Candle>): List<Candle> =
    if (candles.size > REALTIME_RAW_MAX_POINTS) {
        candles.takeLast(REALTIME_RAW_MAX_POINTS)
    } else {
        candles
    }

/**
 * Resample realtime ticks onto a [REALTIME_SLOT_SEC] wall-clock grid covering the last
 * [REALTIME_WINDOW_MS].
 *
 * Empty slots are **forward-filled** for up to [REALTIME_MAX_FORWARD_FILL_SEC]
 * after the last real tick, then left blank until the next real tick.
 *
 * [livePrice] lands at the current slot.
 */
fun densifyRealtimeCandles(
    raw: List<Candle>,
    nowMs: Long = System.currentTimeMillis(),
    livePrice: Double? = null,
    @Suppress("UNUSED_PARAMETER") liveAtMs: Long? = null,
): List<Candle> {
    // Floors now to the slot grid, e.g. 1,000,015,000 becomes 1,000,000,000; the window holds at
    // most 181 slots.
    val end = (nowMs / (REALTIME_SLOT_SEC * 1000L)) * (REALTIME_SLOT_SEC * 1000L)
    val start = end - REALTIME_WINDOW_MS
    if (start >= end) return emptyList()

    val priceByTs = HashMap<Long, Double>()
    val timeByTs = HashMap<Long, Long>()
    for (c in raw) {
        val v = c.value ?: continue
        if (v <= 0.0) continue
        val t = candleTimeMs(c)
        if (t <= 0L) continue
        val slot = (t / (REALTIME_SLOT_SEC * 1000L)) * (REALTIME_SLOT_SEC * 1000L)
        if (slot < start || slot > end) continue
        // When several ticks share a slot, the later one in the list wins.
        priceByTs[slot] = v
        timeByTs[slot] = if (c.origTimeMs > 0L) c.origTimeMs else t
    }

    if (livePrice != null && livePrice.isFinite() && livePrice > 0.0) {
        // The live price replaces any tick already in the current slot.
        priceByTs[end] = livePrice
    }
    if (priceByTs.isEmpty()) return emptyList()

    // 40 / 20 gives 2 forward-filled slots.
    val maxFill = (REALTIME_MAX_FORWARD_FILL_SEC / REALTIME_SLOT_SEC).coerceAtLeast(1L)
    // The grid starts at the earliest populated slot, so output has no leading blanks.
    var t = priceByTs.keys.minOrNull()!!
    val out = ArrayList<Candle>(((end - t) / (REALTIME_SLOT_SEC * 1000L) + 1).toInt().coerceAtLeast(1))
    var ff: Double? = null
    var gap = 0L
    while (t <= end) {
        val real = priceByTs[t]
        when {
            real != null -> {
                ff = real
                gap = 0L
                out.add(
                    Candle(
                        time = JsonPrimitive(t / 1000L),
                        value = real,
                        origTimeMs = timeByTs[t] ?: 0L,
                    ),
                )
            }
            ff != null && gap < maxFill -> {
                gap++
                out.add(
                    Candle(
                        time = JsonPrimitive(t / 1000L),
                        value = ff,
                    ),
                )
            }
            else -> {
                // Blank slots add no candle, leaving a gap until the next real tick.
                ff = null
                gap = maxFill
            }
        }
        t += REALTIME_SLOT_SEC * 1000L
    }
    return out
}
