/*
 * Tests HoldingsViewModel's live revaluation, its month clamping and its handling of daily P&L
 * answers that arrive out of order. The fakeApi returns two holdings. For each dailyPnl call it
 * returns one day whose date text names the requested month, so a test can tell which month's
 * answer is shown. The view model is built and loaded in a field initializer that waits for the
 * first month's days, so every test starts from a loaded state. slowMonths and release let a test
 * hold back chosen months.
 */
package top.draravik.app.ui.holdings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.model.BankPrice
import top.draravik.app.data.model.DailyPnlResp
import top.draravik.app.data.model.DayPnl
import top.draravik.app.data.model.Holding
import top.draravik.app.data.model.HoldingsResp
import top.draravik.app.data.repo.HoldingRepo
import top.draravik.app.data.repo.PriceRepo
import top.draravik.app.net.SseClient
import top.draravik.app.notify.endContainer
import top.draravik.app.ui.alerts.fakeApi
import top.draravik.app.ui.alerts.waitFor

@RunWith(RobolectricTestRunner::class)
class HoldingsViewModelTest {
    /** Ends the app's container, so its watchers and 401 handling stop with this test. */
    @After
    fun tearDown() = ApplicationProvider.getApplicationContext<GoldAlertApp>().endContainer()

    /** Daily P&L answers for these months wait for [release]; [answered] counts every answer. */
    private val slowMonths = mutableSetOf<Int>()
    private val release = CountDownLatch(1)
    private val answered = AtomicInteger()
    private val api = fakeApi { name, args ->
        when (name) {
            "holdings" -> HoldingsResp(
                listOf(
                    Holding(1, bank_code = "CZB-JCJ", avg_price = 500.0, quantity_g = 10.0, day_open = 515.0),
                    // No live quote for this bank: its stored figures count as they are.
                    Holding(2, bank_code = "ICBC-JCJ", avg_price = 400.0, quantity_g = 5.0, market_value = 2100.0, total_pnl = 100.0, daily_pnl = 10.0),
                ),
            )
            "dailyPnl" -> {
                // args[1] is the requested month; a month in slowMonths blocks here until release
                // counts down.
                if (args[1] in slowMonths) release.await()
                DailyPnlResp(days = listOf(DayPnl(date = "month ${args[1]}", day = 1, pnl = 5.0, is_today = true)))
                    .also { answered.incrementAndGet() }
            }
            else -> null
        }
    }
    /**
     * The tests feed prices through applyLivePrices directly.
     */
    private val sse = SseClient(OkHttpClient(), { "http://127.0.0.1:1" }, { null }, Json, CoroutineScope(Dispatchers.IO))
    private val vm = HoldingsViewModel(HoldingRepo(api), PriceRepo(api, sse)).apply {
        load()
        waitFor { dailyPnl.value.isNotEmpty() }
    }

    @Test
    fun livePricesRevalueHoldingsSummaryAndToday() {
        // The padded lower-case key still matches CZB-JCJ. At 520 the value is 10 × 520 = 5200 and
        // the P&L is 5200 − 5000 = 200, or 4%. The day P&L is (520 − 515) × 10 = 50, or 50 / 5150
        // ≈ 0.97%.
        vm.applyLivePrices(mapOf(" czb-jcj " to BankPrice(lastPrice = 520.0)))
        val h = vm.holdings.value.first()
        assertEquals(listOf(5200.0, 200.0, 4.0, 50.0, 0.97), listOf(h.market_value, h.total_pnl, h.total_pct, h.daily_pnl, h.daily_pct))
        val s = vm.summary.value
        // Adds the unquoted ICBC holding's stored figures: cost 5000 + 2000, value 5200 + 2100 and
        // day 50 + 10, giving 300 / 7000 ≈ 4.29%.
        assertEquals(listOf(7000.0, 7300.0, 300.0, 60.0, 4.29), listOf(s.total_cost, s.market_value, s.total_pnl, s.daily_pnl, s.total_pct))
        // Today's calendar entry takes the live day total of 60 instead of the answered 5.
        assertEquals(60.0, vm.dailyPnl.value.single().pnl)
    }

    @Test
    fun monthSelectionStaysWithinThisYear() {
        val year = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR)
        // A past year with month 0 clamps to January of this year, and month 13 clamps to
        // December.
        vm.selectPnlMonth(year - 1, 0)
        assertEquals(year to 1, vm.pnlYear.value to vm.pnlMonth.value)
        vm.selectPnlMonth(year, 13)
        assertEquals(year to 12, vm.pnlYear.value to vm.pnlMonth.value)
    }

    @Test
    fun aLateAnswerForAnEarlierMonthLeavesTheShownMonthsDays() {
        // first and second are the next two months, wrapping 12 round to 1.
        val first = vm.pnlMonth.value % 12 + 1
        val second = first % 12 + 1
        slowMonths += first
        vm.selectPnlMonth(vm.pnlYear.value, first)
        vm.selectPnlMonth(vm.pnlYear.value, second)
        waitFor { vm.dailyPnl.value.single().date == "month $second" }
        release.countDown()
        // Three answers arrive: the initial load, then second, then the released first.
        waitFor { answered.get() == 3 }
        // Lets the late answer's main-thread work run before the check.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("month $second", vm.dailyPnl.value.single().date)
    }
}
