/*
 * Signs in a member, waits for the market tab's monitoring label, taps the alert-line toggle and
 * checks that the setting saved in TokenStore turned true. SignIn is the outer rule, so the member
 * account exists before MainActivity starts. tearDown writes false back so that other tests start
 * with the lines off.
 */
package top.draravik.app.ui.market

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.testing.SignIn

/** A member's market tab: monitoring label and the alert-line toggle, saved in settings. */
@RunWith(RobolectricTestRunner::class)
class MarketMemberTest {
    private val app: GoldAlertApp get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("market-member-${System.nanoTime()}@test.local", member = true)).around(compose)

    @After
    fun tearDown() {
        runBlocking { app.container.tokenStore.saveShowAlertLines(false) }
    }

    @Test
    fun memberTogglesTheAlertLines() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("监控提醒中…").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("打开提醒线").performClick()
        // Once the lines are on, the toggle's description switches to 关闭提醒线.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("关闭提醒线").fetchSemanticsNodes().isNotEmpty() }
        // Reads the flow's current value once.
        assertTrue(runBlocking { app.container.tokenStore.showAlertLinesFlow.first() })
    }
}
