package top.draravik.app.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import top.draravik.app.data.api.GoldApi

/** 一组“客户端 + Retrofit + Api”的打包。 */
data class NetComponents(
    val okHttp: OkHttpClient,
    val retrofit: Retrofit,
    val api: GoldApi,
    val authInterceptor: AuthInterceptor,
    val baseUrl: String,
)
