package top.draravik.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// APP 版本信息数据类
@Serializable
data class AppVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkPath: String = "",
    val notes: String = "",
    val forceUpdate: Boolean = false,
    /** 本地取回时间，不参与序列化 */
    @Transient val fetchedAtEpochMillis: Long = 0L,
)
