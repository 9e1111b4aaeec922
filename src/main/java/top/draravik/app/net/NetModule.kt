/*
 * Assembles the network stack: an AuthInterceptor reading TokenStore.currentToken, an OkHttpClient
 * carrying it, and a Retrofit instance that decodes with the shared json settings, all returned
 * together in NetComponents. The server address is read from the goldalert.server system property
 * each time buildClient runs.
 */
package top.draravik.app.net

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.local.TokenStore

/**
 * 网络层构建工厂。
 */
object NetModule {

    /**
     * Decoding is tolerant: unknown keys are ignored, and invalid or null values fall back to
     * defaults. When encoding, defaults are written and null fields are omitted.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * 构造一整套网络组件。
     * @param tokenStore 提供当前 token
     */
    fun buildClient(
        tokenStore: TokenStore,
    ): NetComponents {
        val authInterceptor = AuthInterceptor(tokenProvider = { tokenStore.currentToken })
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }

        // 服务器地址：启动时读取系统属性 goldalert.server，默认正式地址
        val baseUrl = System.getProperty("goldalert.server", "https://service.example")!!.trimEnd('/')
        val okHttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val mediaType = "application/json".toMediaType()
        // Retrofit requires a base URL ending in '/'. Trimming first and then adding one slash
        // leaves exactly one, so "x//" ends up as "x/".
        val retrofit = Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()

        return NetComponents(okHttp, retrofit, retrofit.create(GoldApi::class.java), authInterceptor, baseUrl)
    }
}
