package top.draravik.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import top.draravik.app.R
import top.draravik.app.ui.theme.Gold

/**
 * The app's brand mark. On a dark theme background it is drawn untinted; on a light one it is
 * tinted with the theme's primary text colour so it stays visible.
 */
@Composable
fun BrandLogo(modifier: Modifier = Modifier, size: Dp = 96.dp) {
    val colors = Gold.current
    // Luminance runs from 0 to 1, and below 0.5 counts as dark. A black background (0) leaves the
    // logo untinted, while white (1) tints it with textPrimary.
    val isDarkSurface = colors.bg.luminance() < 0.5f
    Image(
        painter = painterResource(R.drawable.ic_launcher_foreground),
        contentDescription = "Gold Alert",
        modifier = modifier.size(size),
        colorFilter = if (isDarkSurface) null else ColorFilter.tint(colors.textPrimary),
    )
}
