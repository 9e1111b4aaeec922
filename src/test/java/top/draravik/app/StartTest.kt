/*
 * Checks where MainActivity lands at start-up under Robolectric. The rule chain stores the
 * app-unlock flag, chosen from the test's method name, before the compose rule launches the
 * activity. Each test then waits for the text of the screen it expects, and tearDown ends the
 * container after each test.
 */
package top.draravik.app

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import top.draravik.app.notify.endContainer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Ends the app's container, so its watchers and 401 handling stop with this test. */
    @After
    fun tearDown() = ApplicationProvider.getApplicationContext<GoldAlertApp>().endContainer()

    /** Stores the app-lock flag before the activity starts: on for the tests named "...Locked". */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // For example, startsToFingerprintGateWhenLocked gives true and
                // startsToLoginWithoutStoredToken gives false, so the flag is written in every
                // test and never carried over from an earlier one.
                val locked = description.methodName.endsWith("Locked")
                // evaluate cannot suspend, so runBlocking finishes the save before base.evaluate
                // lets the compose rule start the activity.
                runBlocking { app.appContainer.tokenStore.saveAppUnlock(locked) }
                base.evaluate()
            }
        }
    }).around(compose)

    /**
     * waitUntil throws when the 10 s pass, so each test's expression body is its whole assertion.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsToLoginWithoutStoredToken() = waitForText("登录 / 注册")

    @Test
    fun startsToFingerprintGateWhenLocked() = waitForText("App 已锁定")
}
