/*
 * Tests LoginViewModel's input validation and its captcha and one-time-code flow against the app
 * container's authRepo. settle idles the main looper up to 200 times, 25 ms apart, and fails once
 * about 5 s pass without the condition holding.
 */
package top.draravik.app.ui.login

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.notify.endContainer
import top.draravik.app.testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val app get() = ApplicationProvider.getApplicationContext<GoldAlertApp>()

    @After
    fun tearDown() = app.endContainer()

    /** Runs the main looper until [done] holds; network calls finish on IO threads meanwhile. */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun inputChecks() {
        AppFixture.stub
        val vm = LoginViewModel(app.container.authRepo)
        vm.sendOtp()
        assertEquals("请先填写正确邮箱", vm.error.value)
        vm.onEmailChange("checks@test.local")
        vm.sendOtp()
        assertEquals("请输入图形验证码", vm.error.value)
        vm.login()
        assertEquals("请输入6位验证码", vm.error.value)
        vm.onEmailChange("not-an-email")
        // Input is filtered: 12a34567 keeps its digits and is cut to six, giving 123456, while
        // ab-cde drops the dash and is cut to four, giving abcd.
        vm.onOtpChange("12a34567")
        vm.login()
        assertEquals("邮箱格式不正确", vm.error.value)
        assertEquals("123456", vm.otp.value)
        vm.onCaptchaCodeChange("ab-cde")
        assertEquals("abcd", vm.captchaCode.value)
    }

    @Test
    fun wrongCaptchaThenCodeSentStartsCountdownThatEndsWithNewCaptcha() {
        AppFixture.stub
        val vm = LoginViewModel(app.container.authRepo)
        settle { vm.captchaSvg.value != null && !vm.captchaLoading.value }
        vm.onEmailChange("countdown@test.local")
        // A wrong code sends the flow back to Idle with an error and loads a new captcha image.
        vm.onCaptchaCodeChange("0000")
        vm.sendOtp()
        settle { vm.step.value == LoginViewModel.Step.Idle && vm.error.value != null && !vm.captchaLoading.value }

        val first = vm.captchaSvg.value!!
        // the characters the stand-in drew into the current image
        vm.onCaptchaCodeChange(Regex(">(.)</text>").findAll(first).joinToString("") { it.groupValues[1] })
        vm.sendOtp()
        settle { vm.otpCountdown.value > 0 }
        assertEquals("验证码已发送，请查收邮件", vm.notice.value)
        // A sent code starts a 60 s countdown that drops by one for each second of looper time.
        assertEquals(60, vm.otpCountdown.value)
        vm.sendOtp() // blocked while counting down
        // idleFor advances the looper clock, so 10 s take the count from 60 to 50 with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(50, vm.otpCountdown.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertEquals(0, vm.otpCountdown.value)
        // At zero a new captcha is loaded, so the image differs from the one that was solved.
        settle { !vm.captchaLoading.value && vm.captchaSvg.value != first }
        assertNotEquals(first, vm.captchaSvg.value)
    }
}
