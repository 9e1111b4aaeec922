/*
 * Builds the app theme by picking a dark or light GoldColors palette and deriving a Material3
 * colour scheme from that same palette. Both are provided to the content, and overscroll effects
 * are switched off. upIsRed swaps the red and green used for rising and falling values. Custom
 * colours are read through LocalGoldColors, and standard ones through MaterialTheme.
 */
package top.draravik.app.ui.theme

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * The fallback is used only when no GoldTheme provider is above the reader, and it matches the
 * dark palette with red for up. Because it is a static local, a new provided value recomposes the
 * whole subtree below the provider.
 */
val LocalGoldColors = staticCompositionLocalOf<GoldColors> {
    GoldColors(
        bg = DarkBg, bgDeep = DarkBgDeep,
        card = DarkCard, cardAlt = DarkCardAlt, border = DarkBorder,
        gold = GoldDark, goldDeep = GoldDeep,
        textPrimary = DarkTextPrimary, textSecondary = DarkTextSecondary,
        up = UpRed, down = DownGreen, flat = FlatGray, onGold = OnGold,
        isDark = true, shadow = Color.Black
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GoldTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    upIsRed: Boolean = true,
    content: @Composable () -> Unit
) {
    // With upIsRed false, up becomes DownGreen and down becomes UpRed.
    val up = if (upIsRed) UpRed else DownGreen
    val down = if (upIsRed) DownGreen else UpRed
    // In the light palette, gold and goldDeep are both GoldLight, so secondary and
    // onPrimaryContainer match primary.
    val c = if (darkTheme) GoldColors(
        bg = DarkBg, bgDeep = DarkBgDeep,
        card = DarkCard, cardAlt = DarkCardAlt, border = DarkBorder,
        gold = GoldDark, goldDeep = GoldDeep,
        textPrimary = DarkTextPrimary, textSecondary = DarkTextSecondary,
        up = up, down = down, flat = FlatGray, onGold = OnGold, isDark = true, shadow = Color.Black
    ) else GoldColors(
        bg = LightBg, bgDeep = LightBgDeep,
        card = LightCard, cardAlt = LightCardAlt, border = LightBorder,
        gold = GoldLight, goldDeep = GoldLight,
        textPrimary = LightTextPrimary, textSecondary = LightTextSecondary,
        up = up, down = down, flat = FlatGrayLight, onGold = OnGold, isDark = false, shadow = LightShadow
    )
    // error is fixed to UpRed, so it does not follow the upIsRed swap.
    val colorScheme = if (darkTheme) darkColorScheme(
        primary = c.gold, onPrimary = DarkBgDeep, primaryContainer = DarkCardAlt,
        onPrimaryContainer = c.gold, secondary = c.goldDeep, error = UpRed,
        background = c.bg, onBackground = c.textPrimary,
        surface = c.card, onSurface = c.textPrimary, surfaceVariant = c.cardAlt,
        onSurfaceVariant = c.textSecondary, outline = c.border
    ) else lightColorScheme(
        primary = c.gold, onPrimary = OnGold, primaryContainer = LightCardAlt,
        onPrimaryContainer = c.goldDeep, secondary = c.goldDeep, error = UpRed,
        background = c.bg, onBackground = c.textPrimary,
        surface = c.card, onSurface = c.textPrimary, surfaceVariant = LightCardAlt,
        onSurfaceVariant = c.textSecondary, outline = c.border
    )
    // 去掉边缘过度滚动效果。
    CompositionLocalProvider(
        LocalGoldColors provides c,
        LocalOverscrollConfiguration provides null
    ) {
        // Any text style that GoldTypography leaves unset keeps the Material3 default.
        MaterialTheme(colorScheme = colorScheme, typography = GoldTypography, content = content)
    }
}
