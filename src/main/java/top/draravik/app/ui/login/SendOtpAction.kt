/*
 * Wraps receiver.sendOtp as a no-argument function value for use as a callback.
 */
package top.draravik.app.ui.login

private class SendOtpAction(private val receiver: LoginViewModel) : () -> Unit {
    override fun invoke() = receiver.sendOtp()
}
