/*
 * Drives the holdings tab of MainActivity as a freshly signed-in user: adding, editing, deleting,
 * recording a buy, following live prices and browsing the P&L calendar. The SignIn rule wraps the
 * compose rule, so the account exists before the activity launches. openTab can seed one holding
 * through the app container's holdingRepo, then taps the tab and waits for its first text. Every
 * later check polls for on-screen text with waitText, and live prices are pushed with
 * AppFixture.stub.tick.
 */
package top.draravik.app.ui.holdings

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.MainActivity
import top.draravik.app.appContainer
import top.draravik.app.data.model.HoldingUpsertReq
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn

@RunWith(RobolectricTestRunner::class)
class HoldingsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("holdings-${System.nanoTime()}@test.local")).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>().appContainer

    /**
     * Polls for up to 10 s until any node shows the text, matched whole unless substring is set.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** With [seed], the tab opens on 10 g of 浙商银行 at 500.00. */
    private fun openTab(seed: Boolean = true) {
        if (seed) runBlocking { app.holdingRepo.upsert(HoldingUpsertReq("CZB-JCJ", 500.0, 10.0)) }
        // Requiring a click action picks the tab itself rather than any other text reading 持仓.
        val tab = hasText("持仓") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        waitText(if (seed) "持有 10.0000 克 · 均价 500.00" else "还没有持仓")
    }

    @Test
    fun valuesFollowLivePrices() {
        openTab()
        // At 555.55 the 10 g are worth 5555.50, and the gain over the 500.00 average is (555.55 −
        // 500) × 10 = 555.50.
        AppFixture.stub.tick(mapOf("CZB-JCJ" to 555.55))
        waitText("¥5555.50")  // 市值 in the card and the summary
        waitText("+¥555.50")
    }

    @Test
    fun addsAndEditsHolding() {
        openTab(seed = false)
        compose.onNodeWithContentDescription("新增持仓").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        val save = compose.onNodeWithContentDescription("保存")
        // fields[0] is the price and fields[1] the grams; a price of 0 keeps Save disabled until
        // it is replaced with 500.
        fields[0].performTextInput("0")
        fields[1].performTextInput("10")
        save.assertIsNotEnabled()
        fields[0].performTextReplacement("500")
        save.assertIsEnabled().performClick()
        waitText("持有 10.0000 克 · 均价 500.00")
        compose.onNodeWithText("编辑").performScrollTo().performClick()
        // Only the grams change, so the average stays 500.00.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("12")
        compose.onNodeWithContentDescription("保存").performClick()
        waitText("持有 12.0000 克 · 均价 500.00")
    }

    @Test
    fun deletesHoldingAfterConfirm() {
        openTab()
        compose.onNodeWithText("删除").performScrollTo().performClick()
        // The dialog ancestor picks the confirm button rather than the card's own 删除 text.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitText("还没有持仓")
    }

    @Test
    fun recordsBuyTrade() {
        openTab()
        compose.onNodeWithText("交易").performScrollTo().performClick()
        waitText("暂无交易记录")
        compose.onNodeWithText("记一笔").performClick()
        waitText("添加交易 · 浙商银行")
        // Buying 2 g at 560 on top of 10 g at 500 gives 12 g at (5000 + 1120) / 12 = 510.00.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("560")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("2")
        compose.onNodeWithText("确认买入").performClick()
        waitText("2.0000 克 @ 560.00")
        waitText("持有 12.0000 克 · 均价 510.00")
    }

    @Test
    fun calendarShowsMonthsAndDayDetails() {
        openTab()
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        // Calendar.MONTH counts from 0, hence the + 1; infix to binds looser than +, so only the
        // month is shifted.
        val (year, month) = now.get(Calendar.YEAR) to now.get(Calendar.MONTH) + 1
        val list = compose.onNode(hasScrollAction())
        list.performScrollToKey("calendar")
        waitText("${year}年${month}月")
        val today = hasText("${now.get(Calendar.DAY_OF_MONTH)}")
        // The month's days arrive after its title.
        compose.waitUntil(5_000) { compose.onAllNodes(today).fetchSemanticsNodes().isNotEmpty() }
        list.performScrollToNode(today)
        compose.onNode(today).performClick()
        waitText("浙商银行 10.0000 克 · ", substring = true)
        // The other month is the previous one, or February when it is January, so it stays within
        // the same year.
        val other = if (month > 1) month - 1 else month + 1
        // Scrolls back to the calendar so its month arrows are on screen after the scroll to
        // today.
        list.performScrollToKey("calendar")
        compose.onNodeWithContentDescription(if (month > 1) "上个月" else "下个月").performClick()
        waitText("${year}年${other}月")
        // The test expects a zero total for the other month.
        waitText("本月 +¥0.00")
    }
}
