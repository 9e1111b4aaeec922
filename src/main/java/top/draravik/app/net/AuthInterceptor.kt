/*
 * Adds the token from tokenProvider, read anew on every call, as a Bearer header, and emits on
 * unauthorized when such a request returns 401.
 */
package top.draravik.app.net

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 所有请求自动注入 Bearer token；带 token 的请求收到 401 表示会话失效，
 * 此时发射 [unauthorized]。
 */
class AuthInterceptor(
    private val tokenProvider: () -> String?,
) : Interceptor {

    /**
     * A buffer of one lets tryEmit from the OkHttp thread succeed without suspending; with no
     * collector the signal is lost.
     */
    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val unauthorized: SharedFlow<Unit> = _unauthorized

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenProvider()
        val req = if (token != null) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        val resp = chain.proceed(req)
        if (resp.code == 401 && token != null) {
            _unauthorized.tryEmit(Unit)
        }
        return resp
    }
}
