package top.draravik.app.data.model

import kotlinx.serialization.Serializable

// Window watch settings
@Serializable
data class WindowWatchSettings(
    val enabled: Boolean = false,
    val bank: String = "CZB-JCJ",
    val bank_presets: List<String> = emptyList(),
    val hours: List<Int> = emptyList(),
    val presets: List<Int> = emptyList(),
    val interval_minutes: Int = 5,
    val interval_presets: List<Int> = emptyList(),
    val cooldown_minutes: Int = 5,
)
