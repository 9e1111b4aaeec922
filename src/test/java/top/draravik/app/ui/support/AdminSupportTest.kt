/*
 * Drives the admin's support inbox through the real activity, with issues put straight into the
 * shared test server stub. The signed-in admin reaches the inbox through the profile tab. The
 * first test pages the list and sets an issue's status and note in the dialog, then filters by
 * that status. The second test opens one issue's chat and replies. Both tests check the results on
 * the stub's own `Issue` objects.
 */
package top.draravik.app.ui.support

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.MainActivity
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.clickText
import top.draravik.app.testing.waitFor
import top.draravik.stub.Issue
import top.draravik.stub.Message

/** The admin's support inbox, from the profile tab's 管理员 hub. */
@RunWith(RobolectricTestRunner::class)
class AdminSupportTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain wraps `SignIn` around the compose rule. The sign-in rule's setup therefore runs
     * before the activity launches, and its teardown runs after the activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("admin@test.local")).around(compose)

    /** An issue of another user, opened with its first message. */
    private fun userIssue(email: String, content: String): Issue {
        // Uses two ids from the stub: the first for the issue, the next for its opening message.
        val stub = AppFixture.stub
        // `also` is needed because the message must carry the new issue's id and user id.
        return Issue(stub.nextId(), "u-$email", email, content, emptyList()).also {
            it.messages += Message(stub.nextId(), it.id, "user", it.userId, content)
            // The stub stores this same instance, so the asserts read its fields only after the
            // server has changed them in place.
            stub.issues[it.id] = it
        }
    }

    @Test
    fun inboxFiltersPagesAndChangesStatusAndNote() {
        // Twenty issues plus the one below make at least 21, enough to need a second page of 20.
        repeat(20) { userIssue("many$it@support.test", "批量问题 $it") }
        // Latest activity first: this one heads the first page.
        val issue = userIssue("asker@support.test", "提醒邮件收不到").apply { updatedAt += 60_000 }
        compose.clickText("我的")
        compose.clickText("管理员")
        compose.clickText("客服会话")
        compose.waitFor("asker@support.test")
        // This count is read from the stub after the inbox loads, so it includes issues that other
        // setup may have added.
        val total = AppFixture.stub.issues.size
        // `onNode` needs exactly one scrollable match, and here that is the inbox list.
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("下一页"))
        // `(total + 19) / 20` is ceiling division by the page size. With 21 issues it gives 40 /
        // 20 = 2, so the label reads "1 / 2 · 共 21 条".
        compose.onNodeWithText("1 / ${(total + 19) / 20} · 共 $total 条").assertExists()
        compose.clickText("下一页")
        list.performScrollToNode(hasText("上一页"))
        compose.waitFor("2 / ")
        compose.clickText("上一页")
        // Scrolls back to the top so the newest issue's row, and its 处理 button, are on screen.
        list.performScrollToIndex(0)
        compose.waitFor("asker@support.test")

        // Index 0 is the asker's issue, because it heads the first page.
        compose.onAllNodesWithContentDescription("处理")[0].performClick()
        compose.waitFor("保存")
        // The dialog-ancestor filter is needed because 已解决 also labels a status filter outside the
        // dialog, which is clicked below.
        compose.onNode(hasText("已解决") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("已补发")
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("已更新为已解决")
        compose.onNode(hasText("关闭") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("resolved", issue.status)
        assertEquals("已补发", issue.adminNote)

        // With only resolved issues left after filtering, the unresolved `many0` disappears and
        // the asker's issue stays.
        compose.clickText("已解决")
        compose.waitFor("many0@support.test", present = false)
        compose.waitFor("asker@support.test")
    }

    @Test
    fun adminOpensAUsersIssueAndReplies() {
        val issue = userIssue("chat@support.test", "无法登录")
        compose.clickText("我的")
        compose.clickText("管理员")
        compose.clickText("客服会话")
        compose.clickText("chat@support.test")
        compose.waitFor("无法登录")
        // 用户 is the sender label on the user's own opening message.
        compose.onNodeWithText("用户").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("请重试一次")
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitFor("请重试一次")
        // 客服 appears only once the admin's reply is in the chat.
        compose.onNodeWithText("客服").assertExists()
        // An admin reply moves the issue from its initial status to "processing".
        assertEquals("processing", issue.status)
    }
}
