/*
 * Holds one full set of theme colors plus an isDark flag. The getters below hold no values of
 * their own and return existing fields, so changing gold, textSecondary or border changes the
 * matching aliases too.
 */
package top.draravik.app.ui.theme

import androidx.compose.ui.graphics.Color

/** 主题色板容器。 */
data class GoldColors(
    val bg: Color,
    val bgDeep: Color,
    val card: Color,
    val cardAlt: Color,
    val border: Color,
    val gold: Color,
    val goldDeep: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val up: Color,
    val down: Color,
    val flat: Color,
    val onGold: Color,
    val isDark: Boolean,
    val shadow: Color,
) {
    // Other names callers use for roles of this palette.
    val accent: Color get() = gold
    val primary: Color get() = gold
    val textTertiary: Color get() = textSecondary
    val textHint: Color get() = textSecondary
    val onSurfaceDim: Color get() = textSecondary
    /**
     * divider and borderDim both return border, so a separate divider color would need its own
     * constructor field.
     */
    val divider: Color get() = border
    val borderDim: Color get() = border
}
