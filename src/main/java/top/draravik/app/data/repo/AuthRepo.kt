/*
 * Wraps each GoldApi sign-in call in safeApi with its own fallback text, so callers get an
 * ApiResult instead of exceptions. The types chain the steps: captchaVerify yields a CaptchaToken,
 * sendOtp takes a captcha token with the email, and login takes the code. Only login writes
 * TokenStore, and logout only clears it.
 */
package top.draravik.app.data.repo

import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.local.TokenStore
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.CaptchaImageResp
import top.draravik.app.data.model.CaptchaToken
import top.draravik.app.data.model.ClaimTrialResp
import top.draravik.app.data.model.ImageCaptchaVerifyReq
import top.draravik.app.data.model.InviteConfig
import top.draravik.app.data.model.LoginReq
import top.draravik.app.data.model.LoginResp
import top.draravik.app.data.model.MeResp
import top.draravik.app.data.model.SendOtpReq

class AuthRepo(
    private val api: GoldApi,
    private val tokenStore: TokenStore
) : BaseRepository() {

    suspend fun captchaImage(): ApiResult<CaptchaImageResp> =
        safeApi("加载验证码失败") { api.captchaImage() }

    suspend fun captchaVerify(captchaId: String, code: String): ApiResult<CaptchaToken> =
        safeApi("验证失败") {
            api.captchaVerify(ImageCaptchaVerifyReq(captchaId, code))
        }

    suspend fun sendOtp(email: String, captchaToken: String): ApiResult<Unit> =
        safeApi("发送失败") {
            api.sendOtp(SendOtpReq(email, captchaToken))
        }

    suspend fun login(email: String, code: String, inviteCode: String?): ApiResult<LoginResp> =
        safeApi("登录失败，请稍后重试") {
            // A blank invite code, such as "  ", is sent as null rather than as whitespace.
            val resp = api.login(LoginReq(email, code, inviteCode?.ifBlank { null }))
            // The token is saved only when the body reports success with a non-blank token; a body
            // with success false still returns as ApiResult.Success.
            if (resp.success && !resp.token.isNullOrBlank()) {
                tokenStore.saveToken(resp.token)
            }
            resp
        }

    suspend fun me(): ApiResult<MeResp> =
        safeApi("获取用户信息失败") { api.me() }

    suspend fun claimTrial(): ApiResult<ClaimTrialResp> =
        safeApi("领取失败") { api.claimTrial() }

    /**
     * No fallback is passed, so failures use safeApi's default network message.
     */
    suspend fun inviteConfig(): ApiResult<InviteConfig> =
        safeApi { api.inviteConfig() }

    /**
     * Clears only the local token, with no server call and no result to check.
     */
    suspend fun logout() {
        tokenStore.clearToken()
    }
}
