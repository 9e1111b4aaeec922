/*
 * Compose tests of the market tab for a signed-in non-member: live prices and status, the bank
 * menu, chart periods with a touch crosshair, the subscribe chip, and holding P&L on the price
 * card. The rule chain runs SignIn first, then defaultBank, which saves CMBC-JCJ as the default
 * market bank, then the compose rule, so the activity opens on that bank. tearDown writes the
 * first catalogue code back. Expected prices are formatted with MoneyFmt.
 */
package top.draravik.app.ui.market

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.util.BankCatalog
import top.draravik.app.util.MoneyFmt

/** The market tab as a signed-in non-member sees it; 民生银行 is the default bank set in Settings. */
@RunWith(RobolectricTestRunner::class)
class MarketScreenTest {
    private val app: GoldAlertApp get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Saves the default before base.evaluate, which runs the wrapped compose rule and with it the
     * activity launch.
     */
    private val defaultBank = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                runBlocking { app.container.tokenStore.saveDefaultMarketBank("CMBC-JCJ") }
                base.evaluate()
            }
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("market-${System.nanoTime()}@test.local")).around(defaultBank).around(compose)

    @After
    fun tearDown() {
        runBlocking { app.container.tokenStore.saveDefaultMarketBank(BankCatalog.CODES.first()) }
    }

    /**
     * With present set to false, waits for the text to disappear.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Waits until the card shows the stand-in's current 民生银行 price (it also ticks on its own). */
    private fun waitForStandInPrice(atLeast: Double = 0.0) = compose.waitUntil(10_000) {
        // The quote is read again on every poll because it also moves on its own; atLeast waits
        // until a pushed tick has taken effect.
        val last = AppFixture.stub.quotes.getValue("CMBC-JCJ").last
        last >= atLeast && compose.onAllNodesWithText("¥" + MoneyFmt.price(last)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun livePricesMoveWithTheTicks() {
        waitFor("民生银行")
        waitForStandInPrice()
        AppFixture.stub.tick(mapOf("CMBC-JCJ" to 901.23))
        // A floor of 890 rather than 901.23 allows for the quote moving again after the tick.
        waitForStandInPrice(atLeast = 890.0)
        compose.onNodeWithText("交易中").assertExists()
        compose.onNodeWithText("交易时段 00:00-23:59").assertExists()
        compose.onNodeWithText("更新于", substring = true).assertExists()
        // The bank menu lists every bank in BankCatalog.
        compose.onNodeWithContentDescription("切换银行").performClick()
        BankCatalog.CODES.forEach { waitFor(BankCatalog.name(it)) }
    }

    @Test
    fun defaultBankFirstThenSwitchFromTheMenu() {
        waitFor("民生银行")
        compose.onNodeWithContentDescription("切换银行").performClick()
        waitFor("兴业银行")
        compose.onNodeWithText("兴业银行").performClick()
        // After the pick, the card names 兴业银行 and 民生银行 is gone from the screen.
        waitFor("民生银行", present = false)
        compose.onNodeWithText("兴业银行").assertExists()
    }

    @Test
    fun chartPeriodHistoryAndCrosshairPrice() {
        waitFor("民生银行")
        // Fetches the 1m history to learn the first candle's price.
        val history = runBlocking { app.container.priceRepo.history("CMBC-JCJ", "1m") } as ApiResult.Success
        val firstClose = "¥" + MoneyFmt.price(history.data.candles.first().value)
        compose.onNodeWithText("1月").performClick()
        // When no indeterminate progress bar remains, the chart has finished loading.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // The first candle sits at the chart's left edge; the card shows its price while touched.
        compose.onNodeWithTag("priceChart").performTouchInput { down(Offset(10f, centerY)) }
        waitFor(firstClose)
        compose.onNodeWithTag("priceChart").performTouchInput { up() }
        // After the touch ends, the first close is no longer shown.
        waitFor(firstClose, present = false)
    }

    @Test
    fun nonMemberGetsTheSubscribeChipToMembership() {
        waitFor("订阅")
        // A non-member sees no monitoring label.
        compose.onAllNodesWithText("监控提醒中…").assertCountEquals(0)
        compose.onNodeWithText("订阅").performClick()
        waitFor("会员中心")
    }

    @Test
    fun holdingPnlOnTheCard() {
        waitFor("点击设置持仓")
        // The prompt leads to the holdings tab, which starts empty.
        compose.onNodeWithText("点击设置持仓").performClick()
        waitFor("还没有持仓")
        // The holding is added through the repository, then the 行情 tab is opened again.
        runBlocking { app.container.holdingRepo.upsert(HoldingUpsertReq("CMBC-JCJ", avg_price = 700.0, quantity_g = 2.0)) }
        compose.onNodeWithText("行情").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("今日", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the 今日 figure makes the card show the holding line that the next wait looks for.
        compose.onNodeWithText("今日", substring = true).performClick()
        waitFor("持仓 ")
        // Price and total P&L read from the same frame: (price - avg) × grams.
        val texts = compose.onAllNodes(hasText("¥", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // The price is the first text made only of ¥ and digits, and the P&L is the first signed
        // amount.
        val price = texts.first { Regex("^¥[0-9.]+$").matches(it) }.drop(1).toDouble()
        val pnl = texts.first { it.startsWith("+¥") || it.startsWith("-¥") }
        // For example, at 901.23 the card would show (901.23 − 700) × 2 = +¥402.46.
        assertEquals(MoneyFmt.signedYuan((price - 700.0) * 2.0), pnl)
    }
}
