/*
 * Signs a non-admin account in with SignIn, which the RuleChain runs outside the compose rule so
 * the token is stored before MainActivity starts. It then opens the profile tab and checks that no
 * admin entry is shown once the account's email has loaded.
 */
package top.draravik.app.ui.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.MainActivity
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.waitFor

@RunWith(RobolectricTestRunner::class)
class AdminHiddenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("plain@admin-hidden.test")).around(compose)

    @Test
    fun nonAdminSeesNoAdminEntry() {
        compose.waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        // The role arrives with the same /me answer that shows the email.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("plain@admin-hidden.test").fetchSemanticsNodes().isNotEmpty()
        }
        // Checked only after the email shows, so the absence is not asserted too early.
        compose.onNodeWithText("管理员").assertDoesNotExist()
    }
}
