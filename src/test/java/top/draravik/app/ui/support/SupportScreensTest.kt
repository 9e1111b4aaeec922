/*
 * Covers the signed-in user's support flow on the real activity: starting a session, chatting, and
 * the profile tab's unread badge. Sessions are created through the app's support repository. Admin
 * replies are written straight into the test server stub, so they reach the screen only through
 * polling or the unread fetch. `waitPolled` moves the looper clock forward so that scheduled polls
 * run while the test waits.
 */
package top.draravik.app.ui.support

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.data.model.ApiResult
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.clickText
import top.draravik.app.testing.waitFor
import top.draravik.app.ui.feature.supportcenter.supportUnread
import top.draravik.stub.Message

/** The user's side of support, from the profile tab's 在线客服 entry. */
@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {
    /**
     * This is applied only through the chain, inside `SignIn`, so the activity starts after the
     * sign-in rule's setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("support-user@test.local")).around(compose)

    /**
     * As a getter, this looks up the application's container on each use, not once when the test
     * object is built.
     */
    private val container get() = ApplicationProvider.getApplicationContext<GoldAlertApp>().container

    /** Waits for [text] while the looper clock moves 1 s per round, so the chat's 3 s polls come due. */
    private fun waitPolled(text: String) = compose.waitUntil(10_000) {
        // Each check advances the main looper clock by 1 s, so a poll scheduled 3 s ahead runs
        // within three checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The cast fails with an exception unless creation returns `Success`.
     */
    private fun newSession(content: String): Long =
        (runBlocking { container.supportRepo.createSession(content) } as ApiResult.Success).data.issue_id!!

    /**
     * Appends an admin message to the stub's issue without going through the app, as a support
     * agent's reply would arrive.
     */
    private fun adminReplies(issueId: Long, content: String) {
        val stub = AppFixture.stub
        stub.issues[issueId]!!.messages += Message(stub.nextId(), issueId, "admin", "admin", content)
    }

    @Test
    fun startSessionRefusesEmptyAndLandsInItsChat() {
        compose.clickText("我的")
        compose.clickText("在线客服")
        compose.waitFor("在线客服")
        // The unlabelled buttons are the top bar's back, then its + that starts a consultation.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true))[1].performClick()
        compose.waitFor("发起客服咨询")
        // The 发起 button stays disabled while the dialog's field is empty, which is how an empty
        // session is refused.
        compose.onNodeWithText("发起").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("提醒没有声音")
        // `hasClickAction` narrows the match to the button carrying the exact text 发起.
        compose.onNode(hasText("发起") and hasClickAction()).performClick()
        // The 输入消息… placeholder shows the app has left the dialog for the new session's chat.
        compose.waitFor("输入消息…")
        compose.waitFor("提醒没有声音")
        // 我 is the sender label on the user's own first message.
        compose.onNodeWithText("我").assertExists()
    }

    @Test
    fun chatSendsAndReceivesPolledReplies() {
        val id = newSession("价格不刷新")
        compose.clickText("我的")
        compose.clickText("在线客服")
        // Each session row is labelled with its id, so this opens the session made above.
        compose.clickText("会话 #$id")
        compose.waitFor("价格不刷新")
        compose.onNode(hasSetTextAction()).performTextInput("补充截图")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitFor("补充截图")
        adminReplies(id, "已收到，正在处理")
        waitPolled("已收到，正在处理")
        compose.onNodeWithText("客服").assertExists()
        // Index 0 is used because both of the user's messages carry the 我 label.
        compose.onAllNodesWithText("我")[0].assertExists()
    }

    @Test
    fun profileCountsRepliesAsUnreadUntilTheChatIsRead() {
        val id = newSession("到账查询")
        adminReplies(id, "请提供订单号")
        compose.clickText("我的")
        // The 在线客服 entry carries the unread count as a badge.
        val badged = hasText("在线客服") and hasText("1")
        // Waits for the profile to fetch the unread count for the one admin reply.
        compose.waitUntil(5_000) { compose.onAllNodes(badged).fetchSemanticsNodes().isNotEmpty() }
        compose.clickText("在线客服")
        compose.clickText("会话 #$id")
        compose.waitFor("请提供订单号")
        // The first back press leaves the chat for the session list. The second returns to the
        // profile tab.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Opening the chat must bring the shared `supportUnread` value down to 0 before the badge
        // can clear.
        compose.waitUntil(5_000) { supportUnread.value == 0 }
        compose.waitFor("在线客服")
        compose.onNode(badged).assertDoesNotExist()
    }
}
