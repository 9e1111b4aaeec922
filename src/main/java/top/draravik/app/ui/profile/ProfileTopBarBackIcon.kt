/*
 * Renders a back-arrow icon in the theme's primary text colour, invoked like a composable
 * function.
 */
package top.draravik.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import top.draravik.app.ui.theme.GoldColors

internal class ProfileTopBarBackIcon(private val colors: GoldColors) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.textPrimary)
    }
}
