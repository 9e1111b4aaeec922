/*
 * Signs in a fresh user, claims the free trial on the membership screen, and then checks that the
 * offer is gone after leaving and coming back. The first half watches 未开通 change to 会员生效中 with an
 * expiry. The second half returns to the profile through the activity's back dispatcher and opens
 * the screen again.
 */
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
import top.draravik.app.testing.waitFor

/** A new user claims the trial once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MembershipTrialTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * SignIn is built without member = true, so this user starts without membership.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("trial-new@test.local")).around(compose)

    @Test
    fun claimTrialOnceThenMemberWithExpiry() {
        compose.waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitFor("开通会员")
        compose.onNodeWithText("开通会员").performClick()
        compose.waitFor("立即领取")
        compose.onNodeWithText("未开通").assertExists()
        compose.onNodeWithText("立即领取").performClick()
        compose.waitFor("会员生效中")
        compose.waitFor("到期：")
        // The claim button itself must leave the screen, not just the status text change.
        compose.waitFor("立即领取", present = false)
        // Back on the profile and in again: the server no longer offers the trial.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor("开通会员")
        compose.onNodeWithText("开通会员").performClick()
        compose.waitFor("到期：")
        compose.onNodeWithText("立即领取").assertDoesNotExist()
    }
}
