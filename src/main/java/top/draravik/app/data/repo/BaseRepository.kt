/*
 * Gives repositories one wrapper that turns a suspending request into ApiResult.Success, or into
 * ApiResult.Error with a code and user-facing text.
 */
package top.draravik.app.data.repo

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.extractErrorMessage

/**
 * 在 IO 线程执行请求，并把各类异常转换为带提示文案的 ApiResult.Error。
 */
abstract class BaseRepository {

    protected suspend fun <T> safeApi(
        fallback: String = "网络异常，请稍后重试",
        block: suspend () -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            ApiResult.Success(block())
        } catch (e: HttpException) {
            // Reading the error body can itself throw. In that case it counts as no body, so
            // extractErrorMessage uses the caller's fallback.
            val raw = try { e.response()?.errorBody()?.string() } catch (_: Throwable) { null }
            // HTTP failures keep the server status code, while every other branch below uses -1.
            ApiResult.Error(e.code(), extractErrorMessage(raw, fallback))
        } catch (e: UnknownHostException) {
            ApiResult.Error(-1, "无法解析服务器地址，请检查网络或 DNS")
        } catch (e: SocketTimeoutException) {
            ApiResult.Error(-1, "连接超时，请稍后重试")
        } catch (e: SSLException) {
            ApiResult.Error(-1, "安全连接失败（SSL），将尝试备用线路")
        } catch (e: IOException) {
            // A null or blank message adds nothing, leaving the bare prompt without a trailing
            // colon.
            val detail = if (e.message.isNullOrBlank()) "" else "：${e.message}"
            ApiResult.Error(-1, "网络连接失败，请检查网络$detail")
        } catch (t: Throwable) {
            ApiResult.Error(-1, fallback)
        }
    }
}
