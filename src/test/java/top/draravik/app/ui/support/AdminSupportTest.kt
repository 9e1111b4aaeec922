package top.draravik.app.ui.support

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.draravik.app.MainActivity
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.stub.Issue
import top.draravik.stub.Message

/** The admin's support inbox, from the profile tab's 管理员 hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AdminSupportTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("admin@test.local")).around(compose)

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text, substring = true)[0].performClick()
    }

    /** An issue of another user, opened with its first message. */
    private fun userIssue(email: String, content: String): Issue {
        val stub = AppFixture.stub
        return Issue(stub.nextId(), "u-$email", email, content, emptyList()).also {
            it.messages += Message(stub.nextId(), it.id, "user", it.userId, content)
            stub.issues[it.id] = it
        }
    }

    @Test
    fun adminOpensAUsersIssueAndReplies() {
        val issue = userIssue("chat@support.test", "无法登录")
        click("我的")
        click("管理员")
        click("客服会话")
        click("chat@support.test")
        waitFor("无法登录")
        compose.onNodeWithText("用户").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("请重试一次")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor("请重试一次")
        compose.onNodeWithText("客服").assertExists()
        assertEquals("processing", issue.status)
    }
}
