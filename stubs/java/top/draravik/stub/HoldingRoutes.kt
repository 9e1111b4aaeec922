// Server stand-in for tests and runs: holdings valued at current prices, trades, and daily P&L by month.
package top.draravik.stub

import java.time.YearMonth

private val TRADE_AT = Regex("^\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?$")

fun StubServer.holdingOf(call: Call): Holding =
    holdings[call.id()]?.takeIf { it.userId == call.user.id } ?: fail(404, "持仓不存在")

fun StubServer.holdingJson(h: Holding): Map<String, Any?> {
    val q = quotes[h.bankCode]
    val base = mapOf(
        "id" to h.id, "bank_code" to h.bankCode, "bank_name" to BANKS[h.bankCode].orEmpty(),
        "avg_price" to h.avgPrice, "total_cost" to round2(h.totalCost), "quantity_g" to h.quantity,
        "created_at" to iso(h.createdAt), "updated_at" to iso(h.updatedAt),
    )
    if (q == null) return base
    val daily = (q.last - q.open) * h.quantity
    return base + mapOf(
        "current_price" to q.last, "day_open" to q.open,
        "market_value" to round2(q.last * h.quantity),
        "total_pnl" to round2((q.last - h.avgPrice) * h.quantity),
        "total_pct" to if (h.avgPrice > 0) round2((q.last - h.avgPrice) / h.avgPrice * 100.0) else null,
        "daily_pnl" to round2(daily),
        "daily_pct" to if (q.open > 0 && h.quantity > 0) round2(daily / (q.open * h.quantity) * 100.0) else null,
    )
}

private fun StubServer.noteToday(h: Holding) {
    h.updatedAt = now()
    h.dayQuantity[shDate(h.updatedAt)] = h.quantity
}

internal fun StubServer.holdingRoutes() {
    route("GET", "api/subscription/holdings") {
        val list = holdings.values.filter { it.userId == user.id }.sortedBy { it.id }.map { holdingJson(it) }
        val cost = list.sumOf { it["total_cost"] as Double }
        val pnl = list.sumOf { (it["total_pnl"] as Double?) ?: 0.0 }
        obj(
            "holdings" to list,
            "summary" to obj(
                "total_cost" to round2(cost),
                "market_value" to round2(list.sumOf { (it["market_value"] as Double?) ?: 0.0 }),
                "total_pnl" to round2(pnl),
                "daily_pnl" to round2(list.sumOf { (it["daily_pnl"] as Double?) ?: 0.0 }),
                "total_pct" to if (cost > 0) round2(pnl / cost * 100.0) else null,
            ),
        )
    }

    route("PUT", "api/subscription/holdings") {
        val bank = str("bank_code") ?: fail(400, "缺少银行")
        if (bank !in BANKS) fail(400, "未知银行")
        val avg = dbl("avg_price")?.takeIf { it > 0 } ?: fail(400, "均价须大于 0")
        val qty = dbl("quantity_g")?.takeIf { it >= 0 } ?: fail(400, "克数无效")
        val cost = dbl("total_cost")?.takeIf { it > 0 } ?: (avg * qty)
        val existing = holdings.values.firstOrNull { it.userId == user.id && it.bankCode == bank }
        val h = existing?.apply { avgPrice = avg; quantity = qty; totalCost = cost }
            ?: Holding(nextId(), user.id, bank, avg, qty, cost).also { holdings[it.id] = it }
        noteToday(h)
        obj("message" to if (existing == null) "已添加持仓" else "已更新持仓", "holding" to holdingJson(h))
    }

    route("DELETE", "api/subscription/holdings/{id}") {
        val h = holdingOf(this)
        holdings.remove(h.id)
        trades.removeIf { it.holdingId == h.id }
        obj("success" to true, "message" to "已删除")
    }

    route("GET", "api/subscription/holdings/daily-pnl") {
        val year = query["year"]?.toIntOrNull() ?: fail(400, "缺少年份")
        val month = query["month"]?.toIntOrNull()?.takeIf { it in 1..12 } ?: fail(400, "月份无效")
        val mine = holdings.values.filter { it.userId == user.id }.sortedBy { it.id }
        val today = shDate(now())
        val ym = YearMonth.of(year, month)
        val days = (1..ym.lengthOfMonth()).map { d ->
            val date = ym.atDay(d).toString()
            val details = mine.mapNotNull { h ->
                val qty = h.dayQuantity[date]?.takeIf { it > 0 } ?: return@mapNotNull null
                val q = quotes.getValue(h.bankCode)
                val bar = dayBars[h.bankCode]?.get(date) ?: return@mapNotNull null
                val close = if (date == today) q.last else bar.close
                val pnl = round2((close - bar.open) * qty)
                pnl to obj(
                    "bank_code" to h.bankCode, "bank_name" to q.name, "quantity_g" to qty,
                    "open" to bar.open, "close" to close, "pnl" to pnl,
                )
            }
            obj(
                "date" to date, "day" to d,
                "pnl" to if (details.isEmpty()) null else round2(details.sumOf { it.first }),
                "is_today" to (date == today), "details" to details.map { it.second },
            )
        }
        obj(
            "year" to year, "month" to month, "today" to today, "days" to days,
            "holdings" to mine.map { obj("bank_code" to it.bankCode, "bank_name" to BANKS[it.bankCode].orEmpty(), "quantity_g" to it.quantity) },
        )
    }

    route("GET", "api/subscription/holdings/{id}/trades") {
        val h = holdingOf(this)
        obj(
            "holding_id" to h.id, "bank_code" to h.bankCode, "bank_name" to BANKS[h.bankCode].orEmpty(),
            "trades" to trades.filter { it.holdingId == h.id }.sortedByDescending { it.tradeAt }.map { it.json() },
        )
    }

    route("POST", "api/subscription/holdings/{id}/trades") {
        val h = holdingOf(this)
        val side = str("side")
        if (side != "buy" && side != "sell") fail(400, "方向无效")
        val price = dbl("price_cny_per_g")?.takeIf { it > 0 } ?: fail(400, "价格须大于 0")
        val qty = dbl("quantity_g")?.takeIf { it > 0 } ?: fail(400, "克数须大于 0")
        val tradeAt = str("trade_at")?.trim()?.takeIf { TRADE_AT.matches(it) } ?: fail(400, "交易时间无效")
        if (side == "buy") {
            h.totalCost += price * qty
            h.quantity += qty
            h.avgPrice = round2(h.totalCost / h.quantity)
        } else {
            if (qty > h.quantity + 1e-9) fail(400, "卖出克数超过持仓")
            h.quantity = (h.quantity - qty).coerceAtLeast(0.0)
            h.totalCost = h.avgPrice * h.quantity
        }
        noteToday(h)
        trades += Trade(nextId(), h.id, h.bankCode, side, price, qty, tradeAt, now())
        obj("message" to if (side == "buy") "已记录买入" else "已记录卖出", "holding" to holdingJson(h))
    }
}
