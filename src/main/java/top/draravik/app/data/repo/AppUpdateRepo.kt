package top.draravik.app.data.repo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import top.draravik.app.BuildConfig
import top.draravik.app.data.api.GoldApi
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.AppVersionInfo
import top.draravik.app.data.model.ChangelogEntry

/** 应用更新：版本信息、更新日志、APK 下载与安装。 */
class AppUpdateRepo(
    private val api: GoldApi,
    private val baseUrl: String,
    val context: Context,
) : BaseRepository() {

    /** 安装界面的启动结果 */
    sealed interface InstallLaunch {
        data object Started : InstallLaunch
        data class NeedPermission(val settingsIntent: Intent) : InstallLaunch
        data class Failed(val message: String) : InstallLaunch
    }

    suspend fun fetchLatest(): ApiResult<AppVersionInfo> = safeApi("检查更新失败") { api.appVersion() }

    suspend fun fetchChangelog(): ApiResult<List<ChangelogEntry>> = safeApi("获取更新日志失败") { api.appChangelog() }

    fun hasUpdate(info: AppVersionInfo): Boolean = info.versionCode > BuildConfig.VERSION_CODE

    /** 下载到 cache/updates/，onProgress 回报 0..1 */
    suspend fun downloadApk(info: AppVersionInfo, onProgress: (Float) -> Unit): ApiResult<File> =
        safeApi("下载失败") {
            val url = if (info.apkPath.startsWith("http")) info.apkPath else "${baseUrl.trimEnd('/')}/${info.apkPath.trimStart('/')}"
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val file = File(dir, "gold-alert-${info.versionCode}.apk")
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("empty body")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(16 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) withContext(Dispatchers.Main) { onProgress(done.toFloat() / total) }
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) { onProgress(1f) }
            file
        }

    /** 打开系统安装界面；未允许安装未知应用时返回设置页 Intent */
    fun installApk(file: File): InstallLaunch {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            return InstallLaunch.NeedPermission(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            InstallLaunch.Started
        } catch (e: Exception) {
            InstallLaunch.Failed("无法打开安装界面：${e.message}")
        }
    }
}
