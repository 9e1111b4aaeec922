/*
 * Exercises the 我的 tab and its sub-screens in MainActivity for a signed-in user. Two further
 * classes cover an admin member's home and the invite screen. Tests move through the UI with open
 * and wait on text or switch state through polling helpers. They check results in the UI, in the
 * app's tokenStore, in AppFixture.stub, or in intents recorded by Robolectric's shadows. Settings
 * changed in the UI stay stored in tokenStore, so restore writes default values back after every
 * test. The admin and invite classes set up their users in their own rule chains, before the
 * activity launches.
 */
package top.draravik.app.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import top.draravik.app.BuildConfig
import top.draravik.app.GoldAlertApp
import top.draravik.app.MainActivity
import top.draravik.app.data.model.ImageCaptchaVerifyReq
import top.draravik.app.data.model.LoginReq
import top.draravik.app.data.model.SendOtpReq
import top.draravik.app.notify.PriceAlertService
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.app.testing.clip
import top.draravik.app.testing.waitFor
import top.draravik.app.util.BankCatalog

/** The profile tab as a signed-in non-member sees it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileTabTest {
    private val app: GoldAlertApp get() = ApplicationProvider.getApplicationContext()
    private val store get() = app.container.tokenStore
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn(EMAIL)).around(compose)

    @After
    fun restore() {
        // Lets writes still waiting for the main thread finish before blocking it.
        compose.waitForIdle()
        // These are the values the tests start from; a test that changes theme, lock, colour mode,
        // banks or notification switches would otherwise leave its choice stored for the next
        // test.
        runBlocking {
            store.saveTheme("dark")
            store.saveAppUnlock(false)
            store.savePriceColorMode("red_up")
            store.saveDefaultMarketBank(BankCatalog.CODES.first())
            store.saveMonitorOngoing(true)
            store.saveMonitorLivePrice(false)
            store.saveMonitorBank(BankCatalog.CODES.first())
            store.saveAppNotifyEnabled(true)
        }
    }

    /**
     * 5-second limit; substring defaults to false, so the text must match a node's whole text.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * With no entries it only switches to the tab; each entry is awaited before its click, so
     * steps across successive screens chain, as in open("设置", "关于", "更新日志").
     */
    private fun open(vararg entries: String) {
        waitText("我的")
        compose.onNodeWithText("我的").performClick()
        for (entry in entries) {
            waitText(entry)
            compose.onNodeWithText(entry).performClick()
        }
    }

    // Stored values are read back through the screens: a DataStore read blocking the main thread
    // would stall a write whose transform waits for it.
    private fun waitToggled(node: SemanticsNodeInteraction, on: Boolean) = compose.waitUntil(5_000) {
        // runCatching turns a failed assertion into false, so waitUntil keeps polling for up to 5
        // seconds.
        runCatching { if (on) node.assertIsOn() else node.assertIsOff() }.isSuccess
    }

    private fun waitCount(text: String, count: Int) = compose.waitUntil(5_000) {
        // Compares the exact count; a count of 0 waits for the text to disappear.
        compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }

    private fun lightStatusBar() = compose.runOnIdle {
        // runOnIdle returns the flag, so this can serve as a waitUntil condition.
        val window = compose.activity.window
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars
    }

    @Test
    fun homeShowsAccountTrialAndGridsWithoutAdmin() {
        // With no entries, open stops at the tab itself.
        open()
        waitText(EMAIL)
        compose.onNodeWithText("未开通会员").assertExists()
        listOf("开通会员", "激活订阅", "邀请好友", "主题切换", "通知提醒", "在线客服", "设置").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        waitText("免费领取 15 天会员体验")
        // Counts nodes so that any 管理员 text at all fails the check for this non-admin user.
        assertEquals(0, compose.onAllNodesWithText("管理员").fetchSemanticsNodes().size)
        // The trial card leads to 会员中心.
        compose.onNodeWithText("新用户福利").performClick()
        waitText("会员中心")
    }

    @Test
    fun accountShowsEmail() {
        // The email row on the tab is itself the entry that opens the account screen.
        open(EMAIL)
        waitText("账号信息")
        // The account loads after the screen opens.
        waitText(EMAIL)
    }

    @Test
    fun themeAppliesAtOnceAndAfterARestart() {
        open("主题切换")
        // Choosing 浅色 must light the status bar at once, show 主题已更新, and store light on the stub's
        // user record.
        compose.onNodeWithText("浅色").performClick()
        compose.waitUntil(5_000) { lightStatusBar() }
        waitText("主题已更新")
        assertEquals("light", AppFixture.stub.users.values.first { it.email == EMAIL }.theme)
        // recreate rebuilds the activity, and the light bar must come back from the stored theme.
        compose.activityRule.scenario.recreate()
        compose.waitUntil(5_000) { lightStatusBar() }
    }

    @Test
    fun settingsSaveEachChoiceOpenAboutAndLogOut() {
        open("设置")
        // Opens the colour mode picker and chooses 绿涨红跌; the test waits until no 红涨绿跌 text
        // remains.
        compose.onNodeWithText("红涨绿跌").performClick()
        compose.onNodeWithText("绿涨红跌").performClick()
        waitCount("红涨绿跌", 0)
        // Toggleable nodes come in screen order and index 0 is the lock switch, as the lock test
        // uses it; here turning switch 2 on and then switch 1 off must leave both off.
        val switches = compose.onAllNodes(isToggleable())
        switches[2].performClick()
        waitToggled(switches[2], on = true)
        switches[1].performClick()
        waitToggled(switches[1], on = false)
        waitToggled(switches[2], on = false)
        // The first bank's name appears more than once and the second occurrence is tapped; after
        // picking 工商银行, exactly one node shows that name.
        compose.onAllNodesWithText(BankCatalog.name(BankCatalog.CODES.first()))[1].performClick()
        compose.onNodeWithText("工商银行").performClick()
        waitCount("工商银行", 1)
        compose.onNodeWithText("关于").performClick()
        waitText("Gold Alert")
        // Back through the dispatcher returns from 关于 to the settings screen, where 退出登录 is.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("退出登录")
        compose.onNodeWithText("退出登录").performClick()
        waitText("登录 / 注册")
        // Logging out leaves no stored token.
        assertEquals(null, store.currentToken)
    }

    @Test
    fun lockChangesOnlyAfterASuccessfulPrompt() {
        // Marks authentication as available before the screen opens, so the switch shows a prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        open("设置")
        val lock = compose.onAllNodes(isToggleable())[0]
        lock.performClick()
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        compose.runOnUiThread { ShadowBiometricPrompt.cancelCurrentSession() }
        compose.waitForIdle()
        // A cancelled prompt must leave the lock switch off.
        lock.assertIsOff()
        lock.performClick()
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        compose.runOnUiThread { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        // Only a successful prompt turns the switch on, and 已开启 is shown.
        waitToggled(lock, on = true)
        waitText("已开启")
    }

    @Test
    fun pickingTheBankAlreadyChosenSavesNothing() {
        // Stores CMBC-JCJ so the bank row shows 民生银行 as the current choice.
        runBlocking { store.saveDefaultMarketBank("CMBC-JCJ") }
        open("设置")
        compose.onNodeWithText("民生银行").performClick()
        // Picks 民生银行 again in the picker, where index 1 skips the row behind it; no 默认银行已设为
        // message may appear.
        compose.onAllNodesWithText("民生银行")[1].performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("默认银行已设为", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("民生银行").performClick()
        compose.onNodeWithText("工商银行").performClick()
        waitText("默认银行已设为工商银行")
        // Picking a different bank does save: the message names it and the store holds ICBC-JCJ.
        assertEquals("ICBC-JCJ", store.currentDefaultMarketBank)
    }

    @Test
    fun appAlertsAskForPermissionThenStartTheService() {
        open("通知提醒")
        waitText("垃圾邮件箱", substring = true)
        // The main screen asked for the permission at start; that dialog is dismissed first.
        shadowOf(compose.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", shadowOf(compose.activity).lastRequestedPermission.requestCode, Activity.RESULT_CANCELED, null,
        )
        // Index 0 is the app alerts switch; the first click must turn it off, so it starts on.
        val appAlerts = compose.onAllNodes(isToggleable())[0]
        appAlerts.performClick()
        waitToggled(appAlerts, on = false)
        appAlerts.performClick()
        compose.waitForIdle()
        // Turning it on without the permission requests only POST_NOTIFICATIONS and leaves the
        // switch off until a result arrives.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        appAlerts.assertIsOff()
        // Granted in the dialog: the switch turns on and the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Discards the services the shadow application has already recorded, so the next read
        // shows only what starts after the grant.
        while (shadowOf(app).nextStartedService != null) Unit
        // Hands a granted result straight to the activity's handler, standing in for the answer
        // from the dialog.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitToggled(appAlerts, on = true)
        // The first service started after the grant is PriceAlertService.
        assertEquals(PriceAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Already granted: off and on again starts it at once.
        appAlerts.performClick()
        waitToggled(appAlerts, on = false)
        // Discards recorded services again before the second turn-on.
        while (shadowOf(app).nextStartedService != null) Unit
        appAlerts.performClick()
        waitToggled(appAlerts, on = true)
        assertEquals(PriceAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The next recorded activity start is the battery optimisation request, and tapping 后台运行保障
        // opens the same request.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText("后台运行保障").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aboutChecksDownloadsAndInstallsAnUpdate() {
        // The served directory is kept and restored in finally, so later tests see it unchanged
        // even if this one fails.
        val served = AppFixture.stub.downloadsDir
        val newer = File(app.cacheDir, "newer-downloads").apply { mkdirs() }
        // A copy of the 1.0.53 APK renamed to 1.0.54, together with a version.json at versionCode
        // 54, forms a newer release for the switched directory.
        File(served, "gold-alert-1.0.53.apk").copyTo(File(newer, "gold-alert-1.0.54.apk"), overwrite = true)
        File(newer, "version.json").writeText(
            """{"versionCode": 54, "versionName": "1.0.54", "apkPath": "assets/downloads/gold-alert-1.0.54.apk", "notes": "新功能"}""",
        )
        try {
            open("设置", "关于")
            // Before the switch, the screen must report the current VERSION_NAME as the latest
            // version.
            waitText("已是最新版本（${BuildConfig.VERSION_NAME}）")
            compose.onNodeWithText(BuildConfig.BUILD_TIME).assertExists()
            AppFixture.stub.downloadsDir = newer
            // Tapping the version row checks again, now against the newer directory.
            compose.onNodeWithText("${BuildConfig.VERSION_NAME}（build ${BuildConfig.VERSION_CODE}）").performClick()
            waitText("新功能")
            // Discards activity starts recorded so far, so the next read is the one caused by the
            // update button.
            while (shadowOf(app).nextStartedActivity != null) Unit
            compose.onNodeWithText("自动下载并安装").performClick()
            // Without permission to install packages, the auto-install path asks for it and opens
            // the unknown-app-sources settings.
            waitText("请允许「安装未知应用」后返回再点更新")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("手动安装").performClick()
            waitText("已打开安装界面，请按提示完成更新")
            // Once installs are allowed, 手动安装 starts an ACTION_VIEW intent and shows the hint.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        } finally {
            AppFixture.stub.downloadsDir = served
        }
    }

    @Test
    fun changelogListsTheServedEntries() {
        open("设置", "关于", "更新日志")
        // The served changelog lists v1.0.53 marked 最新, then v1.0.52.
        waitText("v1.0.53")
        compose.onNodeWithText("最新").assertExists()
        compose.onNodeWithText("v1.0.52").assertExists()
    }

    private companion object {
        const val EMAIL = "profile@test.local"
    }
}

/** The home of an admin who is a member: badge, expiry and the admin entry, no trial card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileAdminHomeTest {
    private val email = "profile-admin@test.local"
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Outermost in the chain, so the email is in the stub's admins before SignIn runs and the
     * activity launches.
     */
    private val admin = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AppFixture.stub.admins += email
                base.evaluate()
            }
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(admin).around(SignIn(email, member = true)).around(compose)

    @Test
    fun memberAdminSeesBadgeExpiryAndAdminEntry() {
        compose.waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("会员生效中").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("管理员").assertExists()
        compose.onNodeWithText("到期：", substring = true).assertExists()
        // A member admin sees no 新用户福利 trial card.
        assertEquals(0, compose.onAllNodesWithText("新用户福利").fetchSemanticsNodes().size)
    }
}

/** The invite screen: an invited sign-up changes the inviter's reward, so it has a user of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileInviteTest {
    private val app: GoldAlertApp get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(SignIn("inviter@test.local")).around(compose)

    private fun waitText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun inviteShowsCodeAndRewardAndCopiesAndShares() {
        // The inviter's code is read from the stub's user record.
        val code = AppFixture.stub.users.values.first { it.email == "inviter@test.local" }.inviteCode
        val invitee = "invitee@test.local"
        // Signs up the invitee through the API with the inviter's code, in this order: captcha
        // image, the stub's answer for it, the OTP send, then login with the OTP the stub
        // recorded.
        runBlocking {
            val api = app.container.api
            val captchaId = api.captchaImage().captchaId!!
            val token = api.captchaVerify(ImageCaptchaVerifyReq(captchaId, AppFixture.stub.captchaCodes[captchaId]!!)).token
            api.sendOtp(SendOtpReq(invitee, token))
            api.login(LoginReq(invitee, AppFixture.stub.otpCodes[invitee]!!, code))
        }
        waitText("我的")
        compose.onNodeWithText("我的").performClick()
        waitText("邀请好友")
        compose.onNodeWithText("邀请好友").performClick()
        waitText(code)
        // After the invited sign-up, the screen must show 7 天.
        waitText("7 天")
        // A long press on the code comes before 复制邀请码; clip() then reads the clipboard.
        compose.onNodeWithText(code).performTouchInput { longClick() }
        compose.onNodeWithText("复制邀请码").performClick()
        waitText("已复制邀请码")
        assertEquals(code, clip())
        compose.onNodeWithText("复制链接").performClick()
        waitText("已复制邀请链接")
        // The copied link ends with ?invite= followed by the code.
        assertTrue(clip().endsWith("?invite=$code"))
        compose.onNodeWithText("分享").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // 分享 starts a chooser whose wrapped intent carries the same text as the last copy, which
        // is the link.
        assertEquals(clip(), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
