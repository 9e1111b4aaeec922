package top.draravik.app.data.model

import kotlinx.serialization.Serializable

/** 更新日志条目：v 版本号，d 日期，n 说明 */
@Serializable
data class ChangelogEntry(val v: String = "", val d: String = "", val n: String = "")
