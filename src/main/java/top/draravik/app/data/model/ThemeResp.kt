/*
 * Serializable theme settings; absent fields decode as theme "dark" and opacity 0.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ThemeResp(val theme: String = "dark", val box_opacity: Int = 0)
