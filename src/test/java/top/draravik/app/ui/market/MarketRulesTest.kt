/*
 * Unit tests of the market tab's helpers computeLivePnl, MarketStatus, densifyRealtimeCandles and
 * prepareChartCandles, fed hand-built holdings, quotes and candles. Each case checks exact
 * amounts, labels or timestamps.
 */
package top.draravik.app.ui.market

import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.Candle
import top.draravik.app.data.model.Holding

class MarketRulesTest {

    /**
     * Candle times are epoch milliseconds wrapped as JSON numbers.
     */
    private fun candle(ms: Long, value: Double?) = Candle(time = JsonPrimitive(ms), value = value)

    @Test
    fun selectedBankHoldingIsValuedAtTheLivePrice() {
        val holding = Holding(id = 1, bank_code = "ICBC-JCJ", avg_price = 700.0, quantity_g = 2.0, day_open = 760.0)
        // The day P&L is (770 − 760) × 2 = 20 and the total P&L is (770 − 700) × 2 = 140; with no
        // holdings the result is null.
        assertEquals(20.0, computeLivePnl(listOf(holding), "ICBC-JCJ", 770.0, emptyMap(), daily = true)!!, 1e-9)
        assertEquals(140.0, computeLivePnl(listOf(holding), "ICBC-JCJ", 770.0, emptyMap(), daily = false)!!, 1e-9)
        assertNull(computeLivePnl(emptyList(), "ICBC-JCJ", 770.0, emptyMap(), daily = true))
    }

    @Test
    fun withoutAHoldingInTheSelectedBankAllHoldingsAreSummed() {
        val czb = Holding(id = 1, bank_code = "CZB-JCJ", quantity_g = 1.0, day_open = 760.0)
        // No quote and no stored price: the stored daily figure counts.
        val cmbc = Holding(id = 2, bank_code = "CMBC-JCJ", quantity_g = 2.0, daily_pnl = 3.0)
        val prices = mapOf(" czb-jcj" to BankPrice(lastPrice = 765.0))
        // CZB's padded lower-case quote still matches, giving (765 − 760) × 1 = 5, and CMBC's
        // stored 3 brings the sum to 8.
        assertEquals(8.0, computeLivePnl(listOf(czb, cmbc), "ICBC-JCJ", 770.0, prices, daily = true)!!, 1e-9)
    }

    @Test
    fun tradingHoursAndStatusOfAWholeDayBank() {
        assertEquals("09:10-22:30", MarketStatus.tradingHoursText("ICBC-JCJ"))
        assertEquals("00:00-23:59", MarketStatus.tradingHoursText("CZB-JCJ"))
        val now = System.currentTimeMillis()
        // A quote that changed 5 s ago reads as open; one unchanged for 120 s reads as closed and
        // freezes the realtime chart.
        val fresh = MarketStatus.of("CZB-JCJ", BankPrice(lastPrice = 768.0, lastChangeAt = now, unchangedMs = 5_000L))
        assertEquals(MarketStatus.Status(MarketStatus.Phase.Open, "交易中"), fresh)
        val stale = MarketStatus.of("CZB-JCJ", BankPrice(lastPrice = 768.0, lastChangeAt = now - 120_000L, unchangedMs = 120_000L))
        assertEquals("休市中", stale.label)
        assertTrue(MarketStatus.shouldFreezeRealtimeChart(stale))
    }

    @Test
    fun realtimeWindowFillsShortGapsAndEndsAtTheLivePrice() {
        val end = 1_700_000_000_000L
        val raw = listOf(
            candle(end - 3_700_000L, 9.0), // older than the hour window
            candle(end - 200_000L, 10.0),
            candle(end - 60_000L, 11.0),
        )
        // The 9.0 candle falls outside the hour and is dropped. Points sit 20 s apart: 10.0
        // repeats only twice across its 140 s gap, 11.0 fills up to the end, and the last point
        // carries the live 12.0 at end, not at nowMs 15 s later.
        val out = densifyRealtimeCandles(raw, nowMs = end + 15_000L, livePrice = 12.0)
        assertEquals(
            listOf(-200, -180, -160, -60, -40, -20, 0).map { end + it * 1000L },
            out.map { candleTimeMs(it) },
        )
        assertEquals(listOf(10.0, 10.0, 10.0, 11.0, 11.0, 11.0, 12.0), out.map { it.value })
    }

    @Test
    fun fiveDayPeriodCollapsesFrozenRunsAndRepeats() {
        val t0 = 1_700_000_000_000L
        val hour = 3_600_000L
        val input = listOf(
            candle(t0, 10.0),
            candle(t0 + 30_000L, 0.0), // no price: dropped
            candle(t0 + 60_000L, 11.0),
            candle(t0 + 60_000L + hour, 11.0),
            candle(t0 + 60_000L + 2 * hour, 11.0),
            candle(t0 + 120_000L + 2 * hour, 12.0),
            candle(t0 + 180_000L + 2 * hour, 12.0),
        )
        // The zero-price candle is gone, and of the two 12.0 candles only the later one remains.
        val out = prepareChartCandles(input, "5d")
        // The two-hour frozen run keeps its last point; older candles move 2 h - 30 min later.
        assertEquals(
            listOf(t0 + hour + hour / 2, t0 + 60_000L + 2 * hour, t0 + 180_000L + 2 * hour),
            out.map { candleTimeMs(it) },
        )
        assertEquals(listOf(10.0, 11.0, 12.0), out.map { it.value })
        // origTimeMs keeps the real time t0 while the candle is plotted 1.5 h later.
        assertEquals(t0, out.first().origTimeMs)
    }
}
