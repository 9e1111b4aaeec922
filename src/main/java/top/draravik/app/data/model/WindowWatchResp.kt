/*
 * Serializable response whose window_watch stays null when the field is absent.
 */
package top.draravik.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WindowWatchResp(
    val window_watch: WindowWatchSettings? = null,
)
