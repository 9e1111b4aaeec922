/*
 * Drives the membership screens of a signed-in member through MainActivity with Compose UI tests
 * under Robolectric. Every test first goes through the profile tab with open. It then checks one
 * of four things: the plan list and expiry, the QR payment dialog, key activation, or the order
 * history. Two tests read orders straight from AppFixture.stub, so what the UI shows can be
 * compared with the status stored there. One test also creates an order through the app
 * container's rechargeRepo before the screen opens.
 */
package top.draravik.app.ui.membership

import android.os.Looper
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.data.model.ApiResult
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.waitFor

/** Membership jobs of a member, from the profile tab's entries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MembershipScreenTest {
    private val email = "member-jobs@test.local"
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes SignIn wrap the compose rule, so whatever SignIn does before and after a
     * test surrounds the activity's launch and close.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn(email, member = true)).around(compose)

    /**
     * Waits for each label before clicking it, so the click never runs before the text is on
     * screen.
     */
    private fun open(entry: String) {
        compose.waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitFor(entry)
        compose.onNodeWithText(entry).performClick()
    }

    @Test
    fun plansAndMembershipWithExpiry() {
        open("开通会员")
        compose.waitFor("到期：")
        compose.onNodeWithText("会员生效中").assertExists()
        // Both plans must be listed with their prices, 1个月 at ¥3.99 and 3个月 at ¥12.99.
        listOf("1个月", "¥3.99", "3个月", "¥12.99").forEach { compose.waitFor(it) }
    }

    @Test
    fun buyShowsQrAndStaysPendingUntilClosed() {
        open("开通会员")
        compose.waitFor("3个月")
        // Selecting 3个月 and 微信支付 puts the 3-month price into the pay button's label, so clicking
        // 支付 ¥12.99 开通 also proves the selection took effect.
        compose.onNodeWithText("3个月").performClick()
        compose.onNodeWithText("微信支付").performClick()
        compose.onNodeWithText("支付 ¥12.99 开通").performClick()
        compose.waitFor("微信扫码支付")
        compose.onNodeWithContentDescription("支付二维码").assertExists()
        // single throws unless exactly one stored order has payType wxpay and plan p90, so the
        // click created exactly one such order.
        val order = AppFixture.stub.orders.values.single { it.payType == "wxpay" && it.plan.id == "p90" }
        // Two polls pass; the stand-in answers unpaid, so the dialog stays.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); compose.waitForIdle() }
        // Each of the two rounds above moves the main looper's clock by 3 seconds and then lets
        // Compose settle, so delayed work posted to the looper gets to run.
        compose.onNodeWithText("微信扫码支付").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.waitFor("微信扫码支付", present = false)
        // Closing the dialog does not change the order: the stub still records it as pending.
        assertEquals("pending", order.status)
    }

    @Test
    fun keyActivationRefusesEmptyInAppAndAnyKeyAtTheServer() {
        open("激活订阅")
        compose.waitFor("立即激活")
        // With the field still empty, the button exposes no click action, so an empty key cannot
        // be submitted.
        compose.onNodeWithText("立即激活").assertHasNoClickAction()
        // hasSetTextAction finds the key field; the server rejects this key, and the test waits
        // for 激活码无效或已被使用.
        compose.onNode(hasSetTextAction()).performTextInput("GA-0000-TEST")
        compose.onNodeWithText("立即激活").assertHasClickAction().performClick()
        compose.waitFor("激活码无效或已被使用")
    }

    @Test
    fun historyListsOrdersAndCancelsAPendingOneAfterConfirming() {
        val container = ApplicationProvider.getApplicationContext<GoldAlertApp>().container
        // Creates an alipay order for plan p365 before the screen opens; the cast to
        // ApiResult.Success throws if creation failed.
        val id = (runBlocking { container.rechargeRepo.createOrder("p365", "alipay") } as ApiResult.Success).data.order.id
        // The stub's order object is kept so its status can be read after the cancel.
        val order = AppFixture.stub.orders[id]!!
        open("开通会员")
        compose.onNodeWithContentDescription("充值记录").performClick()
        compose.waitFor("1年 · 365天")
        compose.onAllNodesWithText("待支付")[0].assertExists()
        // Newest first: the order made here heads the list.
        compose.onAllNodes(hasText("取消订单") and hasClickAction())[0].performClick()
        // The confirm button inside the dialog has the same 取消订单 text, so
        // hasAnyAncestor(isDialog()) tells it apart from the row buttons.
        compose.onNode(hasText("取消订单") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("已取消")
        // The dialog is gone and the stub's order is now cancelled.
        compose.onNode(isDialog()).assertDoesNotExist()
        assertEquals("cancelled", order.status)
    }
}
