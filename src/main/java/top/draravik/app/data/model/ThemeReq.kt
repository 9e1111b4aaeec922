package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// ---------- 主题 ----------

@Serializable
data class ThemeReq(val theme: String? = null, val box_opacity: Int? = null)
