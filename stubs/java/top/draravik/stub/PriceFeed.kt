// Server stand-in for tests and runs: the banks' quote feed (random-walk ticks), price history and the SSE price stream.
package top.draravik.stub

import com.sun.net.httpserver.HttpExchange
import java.io.IOException
import java.time.LocalDate
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

private val BASE_PRICES = mapOf(
    "CZB-JCJ" to 768.5, "ICBC-JCJ" to 769.2, "CMBC-JCJ" to 767.8,
    "CGB-JCJ0" to 768.9, "CIB-JCJ0" to 768.1, "CNCB-JCJ" to 769.6,
)
private const val KEEP_TICKS_MS = 5 * DAY
private const val KEEP_ALIVE_SECONDS = 15L

private fun StubServer.step(range: Double) = round2(random.nextDouble(-range, range))

/** Fills a past: ticks for five days (10 s apart in the last hour, 1 min before) and daily bars for 400 days more. */
internal fun StubServer.backfill(at: Long) {
    for ((code, name) in BANKS) {
        var price = BASE_PRICES.getValue(code)
        val points = ArrayList<Tick>()
        var t = at
        while (t > at - KEEP_TICKS_MS) {
            points += Tick(t, price)
            t -= if (t > at - HOUR) 10_000L else MINUTE
            if (random.nextBoolean()) price = round2(price + step(0.5))
        }
        points.reverse()
        val bars = TreeMap<String, DayBar>()
        for (p in points) bars.getOrPut(shDate(p.at)) { DayBar(p.price, p.price, p.price, p.price) }.add(p.price)
        var day = LocalDate.parse(bars.firstKey())
        var nextOpen = bars.firstEntry().value.open
        repeat(400) {
            day = day.minusDays(1)
            val close = round2(nextOpen + step(1.5))
            val open = round2(close + step(6.0))
            bars[day.toString()] = DayBar(open, round2(maxOf(open, close) + random.nextDouble(0.0, 3.0)), round2(minOf(open, close) - random.nextDouble(0.0, 3.0)), close)
            nextOpen = open
        }
        ticks[code] = points
        dayBars[code] = bars
        val today = bars.getValue(shDate(at))
        quotes[code] = Quote(code, name, points.last().price, today.open, today.high, today.low, at, shDate(at))
    }
}

fun StubServer.pricesJson(at: Long = now()) = obj("prices" to quotes.values.associate { it.code to it.json(at) })

/**
 * One feed step: each bank's price moves by a small random step (or to the price given in [set]),
 * day high/low/open roll at Shanghai midnight, then alert rules are evaluated and the stream gets
 * the new prices.
 */
internal fun StubServer.feedTick(set: Map<String, Double>) {
    val at = now()
    val event: String
    synchronized(this) {
        val day = shDate(at)
        for (q in quotes.values) {
            if (q.day != day) {
                q.day = day; q.open = q.last; q.high = q.last; q.low = q.last
            }
            val price = set[q.code] ?: if (random.nextDouble() < 0.45) q.last else round2(q.last + step(0.6))
            if (price != q.last) {
                q.last = price; q.lastChangeAt = at
            }
            q.high = maxOf(q.high, price); q.low = minOf(q.low, price)
            dayBars.getValue(q.code).getOrPut(day) { DayBar(q.open, q.high, q.low, price) }.add(price)
        }
        evaluateRules(at)
        for (q in quotes.values) {
            val list = ticks.getValue(q.code)
            list += Tick(at, q.last)
            val old = list.indexOfFirst { it.at >= at - KEEP_TICKS_MS }
            if (old > 0) list.subList(0, old).clear()
        }
        for (h in holdings.values) if (h.quantity > 0) h.dayQuantity[day] = h.quantity
        event = obj("prices" to pricesJson(at)["prices"], "time" to at).toString()
    }
    streams.forEach { it.offer(event) }
}

/** Highest (or lowest) price of a bank over the [hours] before [before]; null without ticks there. */
fun StubServer.windowExtreme(bank: String, hours: Int, high: Boolean, before: Long = Long.MAX_VALUE): Double? {
    val from = now() - hours * HOUR
    val prices = ticks[bank].orEmpty().filter { it.at >= from && it.at < before }.map { it.price }
    return if (high) prices.maxOrNull() else prices.minOrNull()
}

/** Days covered by a daily period such as 1m, 3m, 1y or 30d; null for all. */
private fun periodDays(period: String): Int? {
    val m = Regex("^(\\d+)([dwmy])$").find(period) ?: return null
    val n = m.groupValues[1].toInt()
    return when (m.groupValues[2]) { "d" -> n; "w" -> n * 7; "m" -> n * 30; else -> n * 365 }
}

internal fun StubServer.priceRoutes() {
    route("GET", "api/auth/prices") { pricesJson() }

    route("GET", "api/auth/prices/history") {
        val bank = query["bank"].orEmpty()
        val quote = quotes[bank] ?: fail(400, "未知银行")
        val period = query["period"] ?: "realtime"
        val at = now()
        val list = ticks.getValue(bank).toList()
        val candles = when (period) {
            "realtime" -> list.filter { it.at >= at - HOUR }.map { obj("time" to it.at, "value" to it.price) }
            // One point per minute: the last price in it.
            "5d" -> list.associateBy { it.at / MINUTE }.values.map { obj("time" to it.at, "value" to it.price) }
            else -> {
                val from = periodDays(period)?.let { LocalDate.parse(shDate(at)).minusDays(it.toLong()).toString() } ?: ""
                dayBars.getValue(bank).tailMap(from, false).map { (date, b) ->
                    val close = if (date == quote.day) quote.last else b.close
                    obj("time" to date, "open" to b.open, "high" to b.high, "low" to b.low, "value" to close)
                }
            }
        }
        obj("candles" to candles, "type" to if (period == "realtime" || period == "5d") "line" else "candle", "period" to period, "bank" to bank)
    }
}

/** SSE: the current prices at once, then a data event per tick and a comment line when idle. */
internal fun StubServer.stream(exchange: HttpExchange) {
    exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
    exchange.responseHeaders.add("Cache-Control", "no-cache")
    exchange.sendResponseHeaders(200, 0)
    val queue = LinkedBlockingQueue<String>()
    streams += queue
    val out = exchange.responseBody
    try {
        val first = synchronized(this) { val at = now(); obj("prices" to pricesJson(at)["prices"], "time" to at).toString() }
        out.write("data: $first\n\n".toByteArray()); out.flush()
        while (true) {
            val event = queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS)
            if (event == StubServer.STREAM_END) break
            out.write((if (event == null) ": keep-alive\n\n" else "data: $event\n\n").toByteArray())
            out.flush()
        }
    } catch (_: IOException) {
    } finally {
        streams -= queue
        runCatching { exchange.close() }
    }
}
