package top.draravik.app.ui.membership

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.draravik.app.MainActivity
import top.draravik.app.testing.SignIn

/** A new user claims the trial once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MembershipTrialTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("trial-new@test.local")).around(compose)

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun claimTrialOnceThenMemberWithExpiry() {
        compose.onNodeWithText("我的").performClick()
        waitFor("开通会员")
        compose.onNodeWithText("开通会员").performClick()
        waitFor("立即领取")
        compose.onNodeWithText("未开通").assertExists()
        compose.onNodeWithText("立即领取").performClick()
        waitFor("会员生效中")
        waitFor("到期：")
        waitFor("立即领取", present = false)
        // Back on the profile and in again: the server no longer offers the trial.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("开通会员")
        compose.onNodeWithText("开通会员").performClick()
        waitFor("到期：")
        compose.onNodeWithText("立即领取").assertDoesNotExist()
    }
}
