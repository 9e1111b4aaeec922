/*
 * Fixed colors for the dark theme, the light theme and price changes, written as 0xAARRGGBB
 * values. Every one has alpha FF, so all are fully opaque.
 */
package top.draravik.app.ui.theme

import androidx.compose.ui.graphics.Color

// 暗色主题
val DarkBg          = Color(0xFF0A0A0C)   // 主背景
val DarkBgDeep      = Color(0xFF080808)   // 更深的背景
val DarkCard        = Color(0xFF101010)   // 卡片背景
val DarkCardAlt     = Color(0xFF161616)   // 二级卡片
val DarkBorder      = Color(0xFF232323)   // 分隔线 / 边框
val GoldDark        = Color(0xFFE8B44A)   // 主金色
val GoldDeep        = Color(0xFFD4AF37)   // 深金
val GoldLight       = Color(0xFFB7791F)
val OnGold          = Color(0xFF2E2309)   // 金色背景上的文字
val DarkTextPrimary   = Color(0xFFEDEAE3)
val DarkTextSecondary = Color(0xFF8A8780)

// 浅色主题
val LightBg          = Color(0xFFFFFFFF)   // 纯白主背景
val LightBgDeep      = Color(0xFFF7F7F7)   // 底下一层灰白
val LightCard        = Color(0xFFF4F4F5)   // 卡片背景
val LightCardAlt     = Color(0xFFECECEE)   // 二级卡片
val LightBorder      = Color(0xFFEEEEF0)
/**
 * Only the light set has a shadow color.
 */
val LightShadow      = Color(0xFFD8D8DC)   // 卡片阴影
val LightTextPrimary   = Color(0xFF1A1A1A)
val LightTextSecondary = Color(0xFF6B6B70)

// 涨跌颜色（红涨绿跌）
val UpRed           = Color(0xFFE53935)
/**
 * Rises use red and falls use green.
 */
val DownGreen       = Color(0xFF43A047)
val FlatGray        = Color(0xFF9E9E9E)
val FlatGrayLight   = Color(0xFF4A4A4F)
