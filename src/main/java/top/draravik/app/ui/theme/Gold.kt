/*
 * Gives composables Gold.current as a short way to read LocalGoldColors.
 */
package top.draravik.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * 主题感知色板访问器，读取 LocalGoldColors。
 * 用法：Gold.current.gold / Gold.current.card / Gold.current.up ...
 */
object Gold {
    val current: GoldColors
        @Composable get() = LocalGoldColors.current
}
