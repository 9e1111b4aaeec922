/*
 * Holds one StubServer for the whole run and signs users in on it over HTTP, plus a JUnit rule
 * that signs in around a test. login walks captcha image, captcha verify, send-otp and login in
 * that order, taking each code straight from the stub's maps. Every call throws with the path,
 * status and body on a non-success answer. SignIn saves the token in the app container before the
 * wrapped statement runs, and ends the container in a finally block, so a failing test still
 * leaves the app signed out.
 */
package top.draravik.app.testing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import top.draravik.app.GoldAlertApp
import top.draravik.app.appContainer
import top.draravik.app.notify.endContainer
import top.draravik.stub.StubServer

/** The server stand-in on the port that surefire reserved (system property goldalert.server). */
object AppFixture {
    val stub: StubServer by lazy {
        // Started on first use, on the port from the stub.port system property, or 0 when that is
        // unset or not a number.
        StubServer().start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
    }

    private val http = OkHttpClient()

    private fun call(path: String, body: String? = null): JsonObject {
        val req = Request.Builder().url("${stub.baseUrl}/$path")
        if (body != null) req.post(body.toRequestBody("application/json".toMediaType()))
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "$path: ${r.code} $text" }
            return Json.parseToJsonElement(text).jsonObject
        }
    }

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    /** Logs [email] in on the stand-in the way the login screen does; returns the token. */
    fun login(email: String): String {
        val captcha = call("api/auth/captcha/image")
        val id = captcha.str("captchaId")
        // The captcha answer comes from the stub's own captchaCodes, as the OTP below comes from
        // otpCodes.
        val verified = call("api/auth/captcha/verify", """{"captchaId":"$id","code":"${stub.captchaCodes[id]}"}""")
        call("api/auth/send-otp", """{"email":"$email","captcha_token":"${verified.str("token")}"}""")
        return call("api/auth/login", """{"email":"$email","code":"${stub.otpCodes[email]}"}""").str("token")
    }

    /** Test-only: the stand-in's billing never pays, so tests grant membership on its state directly. */
    fun makeMember(email: String) {
        val user = stub.users.values.first { it.email == email }
        // 30 days in milliseconds is 2,592,000,000, past Int's maximum, so the arithmetic is done
        // in Long.
        user.expiresAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
    }
}

/** Signs [email] in before the activity starts: the app then opens on its main frame. */
class SignIn(private val email: String, private val member: Boolean = false) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val token = AppFixture.login(email)
            if (member) AppFixture.makeMember(email)
            val app = ApplicationProvider.getApplicationContext<Application>()
            runBlocking { app.appContainer.tokenStore.saveToken(token) }
            try {
                base.evaluate()
            } finally {
                (app as GoldAlertApp).endContainer()
            }
        }
    }
}
