/*
 * Decides whether a bank's quote counts as open, closed or idle. It does this from the current
 * Shanghai time, the bank's trading window and how recently its price changed. Only the open phase
 * lets a realtime chart keep moving.
 */
package top.draravik.app.ui.market

import java.util.Calendar
import java.util.TimeZone
import top.draravik.app.data.model.BankPrice

object MarketStatus {
    data class Status(val phase: Phase, val label: String)
    enum class Phase { Open, Closed, Idle }

    private val SH: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Minutes since midnight: 550..1350 is 09:10 to 22:30, matching tradingHoursText; every other
     * bank spans the whole day.
     */
    private fun windowMinutes(bankCode: String): IntRange =
        if (bankCode == "ICBC-JCJ") 550..1350 else 0..1439

    fun tradingHoursText(bankCode: String): String =
        if (bankCode == "ICBC-JCJ") "09:10-22:30" else "00:00-23:59"

    fun shouldFreezeRealtimeChart(status: Status): Boolean = status.phase != Phase.Open

    fun of(bankCode: String, price: BankPrice): Status {
        val cal = Calendar.getInstance(SH)
        val weekend = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
        // Weekends skip the window check, so on a weekend only the update test below decides the
        // phase.
        val inSession = if (weekend) true else {
            val mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            mins in windowMinutes(bankCode)
        }

        // A missing unchangedMs counts as zero, so any price that has changed at least once and
        // reports no age counts as updated.
        val updated = price.lastChangeAt > 0 && (price.unchangedMs ?: 0L) < 60_000L
        return when {
            weekend && !updated -> Status(Phase.Closed, "休市中")
            !inSession -> Status(Phase.Closed, "休市中")
            price.lastChangeAt == 0L -> Status(Phase.Idle, "等待开盘")
            !updated -> Status(Phase.Idle, "休市中")
            else -> Status(Phase.Open, "交易中")
        }
    }
}
