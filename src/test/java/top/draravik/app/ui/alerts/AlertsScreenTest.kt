/*
 * Tests the alerts tab of MainActivity against StubServer. The rule chain signs in first and only
 * then starts the activity. openTab creates any rules through the container's alertRepo before
 * clicking the tab, so they are in the tab's first load. The tests cover the per-strategy lists,
 * the add and edit dialog with its number checks, pausing, deleting, reordering by long-press
 * drag, the window-watch settings and the non-member hint.
 */
package top.draravik.app.ui.alerts

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.MainActivity
import top.draravik.app.appContainer
import top.draravik.app.data.model.AlertRuleReq
import top.draravik.app.data.model.ApiResult
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn

@RunWith(RobolectricTestRunner::class)
class AlertsScreenTest {
    /**
     * nanoTime gives each test instance its own account, so rules made by other tests never appear
     * in this one's lists.
     */
    private val email = "alerts-${System.nanoTime()}@test.local"
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Members, except in the test named "nonMember...". */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        SignIn(email, member = !d.methodName.startsWith("nonMember")).apply(base, d)
    }).around(compose)

    /**
     * Returns the app container on each use, not the Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>().appContainer

    /**
     * Exact-text wait of up to 10 s.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Rules made before the tab first shows are in its first load; returns their ids. */
    private fun openTab(vararg rules: AlertRuleReq): List<Long> {
        // The cast to ApiResult.Success fails the test at once if the stub refuses a rule.
        val ids = runBlocking { rules.map { (app.alertRepo.create(it) as ApiResult.Success).data.id } }
        // Requiring a click action keeps the matcher off other nodes that only show the same text.
        val tab = hasText("预警") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        return ids
    }

    /**
     * A low price rule at 500.0 on CZB-JCJ; its last field, 10, is what the list shows as the
     * interval.
     */
    private val price = AlertRuleReq("CZB-JCJ", "low", 500.0, 20.0, 10.0, 10)
    private val emptyPrice = "还没有金价预警\n点击右上角添加"

    @Test
    fun listsRulesPerStrategyTab() {
        openTab(price, AlertRuleReq("ICBC-JCJ", "high", 300.0, 200.0, 100.0, 15, rule_kind = "pnl"))
        waitText("500.00")
        compose.onNodeWithText("浙商银行").assertExists()
        compose.onNodeWithText("已发 0 次").assertExists()
        compose.onNodeWithText("间隔 10 分").assertExists()
        compose.onNodeWithText("收益").performClick()
        waitText("300.00")
        compose.onNodeWithText("间隔 15 分").assertExists()
        compose.onNodeWithText("涨跌").performClick()
        waitText("还没有涨跌幅预警\n点击右上角添加")
    }

    @Test
    fun createsRuleAfterDialogChecks() {
        openTab()
        waitText(emptyPrice)
        compose.onNodeWithText("+").performClick()
        waitText("新增金价 预警")
        compose.onNodeWithContentDescription("保存").assertIsNotEnabled()
        // The first editable field is the threshold; filling it is enough to enable save.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("480")
        compose.onNodeWithContentDescription("保存").assertIsEnabled().performClick()
        waitText("480.00")
        // The 已添加 toast shows over the strategy chips until it goes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已添加").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("收益").performClick()
        compose.onNodeWithText("+").performClick()
        // Opening the dialog on the profit tab must show the holdings warning.
        waitText("收益/涨跌幅预警依赖持仓：请先在「持仓」添加该银行持仓，否则保存会失败。")
    }

    @Test
    fun dialogRefusesOutOfRangeNumbers() {
        openTab()
        waitText(emptyPrice)
        compose.onNodeWithText("+").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        val (threshold, retrigger, interval) = listOf(fields[0], fields[1], fields[3])
        val save = compose.onNodeWithContentDescription("保存")
        threshold.performTextInput("0")
        save.assertIsNotEnabled()  // a price must be above 0
        threshold.performTextReplacement("480")
        save.assertIsEnabled()
        // 1441 is one minute over 1440, a full day; 1440 itself is accepted before the step check.
        interval.performTextReplacement("1441")
        save.assertIsNotEnabled()  // over one day
        interval.performTextReplacement("1440")
        retrigger.performTextReplacement("0")
        save.assertIsNotEnabled()  // steps must be above 0
    }

    @Test
    fun editsRule() {
        openTab(price)
        waitText("500.00")
        compose.onNodeWithText("500.00").performClick()
        waitText("编辑金价 预警")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("520")
        compose.onNodeWithContentDescription("保存").performClick()
        waitText("520.00")
    }

    @Test
    fun turnsRuleOff() {
        openTab(price)
        waitText("500.00")
        compose.onNode(isToggleable()).performClick()
        waitText("已暂停")
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun deletesRuleAfterConfirm() {
        openTab(price)
        waitText("500.00")
        compose.onNodeWithText("500.00").performClick()
        compose.onNodeWithText("删除这条预警").performClick()
        waitText("删除预警")
        compose.onNodeWithText("删除").performClick()
        waitText(emptyPrice)
    }

    @Test
    fun reorderByLongPressDragIsSaved() {
        val ids = openTab(price, price.copy(bank_code = "ICBC-JCJ", threshold_price = 600.0))
        waitText("600.00")
        compose.onNodeWithText("500.00").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            // Twenty moves of a fifth of the row's height drag it four row heights down, past the
            // 600.00 row.
            repeat(20) { moveBy(Offset(0f, height / 5f)) }
            up()
        }
        compose.waitForIdle()
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("600.00") < top("500.00"))
        // The new order, with the second rule first, must be what alertOrderStore saved.
        assertEquals(ids.reversed(), app.alertOrderStore.load())
    }

    @Test
    fun savesWindowWatch() {
        openTab()
        waitText(emptyPrice)
        // The clickable node beside the + action opens the window-watch settings.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("+"))).performClick()
        waitText("已关闭")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("浙商银行（默认）").performClick()
        compose.onNodeWithText("工商银行").performClick()
        compose.onNodeWithText("2小时").performScrollTo().performClick()
        compose.onNodeWithText("10分").performScrollTo().performClick()
        compose.onNodeWithContentDescription("保存").performClick()
        val user = AppFixture.stub.users.values.first { it.email == email }
        // Waits for the stub's copy of the user to show the save.
        compose.waitUntil(10_000) { user.windowWatch.enabled }
        // Bank, hours and interval, as saved from the picks above.
        assertEquals(listOf("ICBC-JCJ", listOf(2), 10), user.windowWatch.let { listOf(it.bank, it.hours, it.intervalMinutes) })
    }

    @Test
    fun nonMemberSeesHintLeadingToMembership() {
        openTab()
        waitText("预警功能需开通会员")
        compose.onAllNodesWithText("去开通")[1].performClick()
        waitText("会员中心")
    }
}
