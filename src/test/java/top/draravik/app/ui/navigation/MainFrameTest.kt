/*
 * Launches MainActivity for each test to cover login, session expiry, tab switching, the update
 * prompt, a stored theme and the app lock gate. A rule placed outside the compose rule bases each
 * test's setup on the test method's name. Names containing Lock or Light set the stored unlock
 * flag or theme, and Update serves a version.json with a higher versionCode. Names starting with
 * signedIn wrap the test in SignIn, using an address built from the name. tearDown puts back the
 * stub's downloads directory and calls endContainer on the application.
 */
package top.draravik.app.ui.navigation

import android.app.Application
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import top.draravik.app.BuildConfig
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.appContainer
import top.draravik.app.notify.endContainer
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn

/** The app's way in and its frame, each test from MainActivity's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainFrameTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<GoldAlertApp>()
    /**
     * Read once when the class is built, so tearDown can restore the directory that the Update
     * setup replaces.
     */
    private val shippedDownloads = AppFixture.stub.downloadsDir

    /** Per test, before the activity starts: stored settings, a newer version, or a signed-in user. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                val store = ApplicationProvider.getApplicationContext<Application>().appContainer.tokenStore
                runBlocking {
                    // Both values are written for every test, so a setting left by an earlier test
                    // does not carry over: unlock is false unless the name has Lock, and the theme
                    // is dark unless it has Light.
                    store.saveAppUnlock(d.methodName.contains("Lock"))
                    store.saveTheme(if (d.methodName.contains("Light")) "light" else "dark")
                }
                // For example signedInUpdatePromptOpensAbout both contains Update and starts with
                // signedIn, so it gets the newer version and a signed-in user.
                if (d.methodName.contains("Update")) {
                    val dir = File("target/frame-downloads").apply { mkdirs() }
                    // versionCode is BuildConfig.VERSION_CODE + 1, so the served version is always
                    // newer than the build under test; 9.9.9 is the name the update test waits
                    // for.
                    File(dir, "version.json").writeText(
                        """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"9.9.9","apkPath":"x.apk","notes":"新功能"}""",
                    )
                    AppFixture.stub.downloadsDir = dir
                }
                val email = if (d.methodName.startsWith("signedIn")) "frame-${d.methodName.lowercase()}@test.local" else null
                // SignIn is applied inside this statement, so it runs after the settings above and
                // before the compose rule in base launches the activity.
                if (email != null) SignIn(email).apply(base, d).evaluate() else base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun tearDown() {
        AppFixture.stub.downloadsDir = shippedDownloads
        app.endContainer()
    }

    /**
     * substring = true, so a fragment such as s 后重发 matches the full countdown text.
     */
    private fun waitFor(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Text fields in screen order, as the login test uses them: 0 is the email, 1 the image
     * captcha code, 2 the emailed code.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun logsInWithCaptchaAndEmailCode() {
        val email = "frame-login@test.local"
        val stub = AppFixture.stub
        waitFor("登录 / 注册")
        // The first captcha arrives after the screen, and its arrival empties a code typed before it.
        compose.waitUntil(10_000) {
            // Waits for the captcha image node to be present before any typing.
            compose.onAllNodes(hasContentDescription("图形验证码，点击刷新")).fetchSemanticsNodes().isNotEmpty()
        }
        field(0).performTextInput(email)
        // Captcha ids issued so far; the new id after a wrong guess is then found by set
        // difference.
        val shown = stub.captchaCodes.keys.toSet()
        // The typed 0000 is expected to be rejected with 图形验证码错误.
        field(1).performTextInput("0000")
        compose.onNodeWithText("获取验证码").performClick()
        waitFor("图形验证码错误")
        // a wrong code brings a new image, which empties the typed code once it arrives
        compose.waitUntil(10_000) {
            (stub.captchaCodes.keys - shown).isNotEmpty() &&
                field(1).fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty()
        }
        // Types the answer the stub stored for the one new captcha id; single fails if more than
        // one new image was issued.
        field(1).performTextInput(stub.captchaCodes.getValue((stub.captchaCodes.keys - shown).single()))
        compose.onNodeWithText("获取验证码").performClick()
        waitFor("验证码已发送")
        waitFor("s 后重发")
        // A wrong emailed code first, expecting 验证码错误或已过期, then the code the stub recorded for
        // this address.
        field(2).performTextInput("000000")
        compose.onNodeWithText("登录 / 注册").performScrollTo().performClick()
        waitFor("验证码错误或已过期")
        field(2).performTextClearance()
        field(2).performTextInput(stub.otpCodes.getValue(email))
        compose.onNodeWithText("登录 / 注册").performScrollTo().performClick()
        // 持仓 appearing shows that login succeeded, and the stub must now hold a user with this
        // email.
        waitFor("持仓")
        assertTrue(stub.users.values.any { it.email == email })
    }

    @Test
    fun signedInSessionExpiryReturnsToLoginWithHint() {
        waitFor("持仓")
        // The server forgets every token of this user: its next answer is 401.
        val userId = AppFixture.stub.tokens.getValue(app.container.tokenStore.currentToken!!)
        AppFixture.stub.tokens.values.removeIf { it == userId }
        // Switching to 我的 is what makes the next request, whose 401 must bring back the login
        // screen with the hint.
        compose.onNodeWithText("我的").performClick()
        waitFor("登录已过期，请重新登录")
    }

    @Test
    fun signedInTabsSwitch() {
        waitFor("持仓")
        for (tab in listOf("预警", "持仓", "我的", "行情")) {
            // Only selectable nodes are matched, so other text with the same label is ignored;
            // each tab must report selected after its click.
            compose.onNode(hasText(tab) and isSelectable()).performClick().assertIsSelected()
        }
    }

    @Test
    fun signedInUpdatePromptOpensAbout() {
        waitFor("发现新版本 9.9.9")
        compose.onNodeWithText("查看详情").performClick()
        waitFor("关于")
    }

    @Test
    fun storedLightThemeAppliesAtStart() {
        // The name has no signedIn prefix, so the login screen shows, and that marks the activity
        // as up.
        waitFor("登录 / 注册")
        compose.runOnIdle {
            val window = compose.activity.window
            // A light theme asks for a light status bar appearance, which
            // isAppearanceLightStatusBars reports after Compose is idle.
            assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        }
    }

    @Test
    fun appLockGateUnlocksOnFingerprint() {
        val bm = app.getSystemService(BiometricManager::class.java)
        // Marks biometric authentication as available on the shadow manager.
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(true)
        waitFor("App 已锁定")
        compose.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Completes the prompt successfully on the UI thread; the lock screen must then give way
        // to the login screen.
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        waitFor("登录 / 注册")
    }
}
