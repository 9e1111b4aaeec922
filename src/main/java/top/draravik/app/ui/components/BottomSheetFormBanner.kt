/*
 * Shows a dismissible warning strip whose text comes from a shared nullable string state, and is
 * meant to run inside an animated-visibility scope. The same state both feeds the message and is
 * cleared by the close icon, so whoever shows the banner only has to watch that state.
 */
package top.draravik.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.draravik.app.ui.theme.GoldColors

internal class BottomSheetFormBanner(private val bannerState: MutableState<String?>, private val colors: GoldColors) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // orEmpty turns null into an empty string, so a null value, such as just after the close
        // icon clears it, draws empty text instead of failing.
        val banner = bannerState.value.orEmpty()
        Column {
            // Modifier order matters: the outer 16dp padding leaves an untinted margin, then the
            // clip and the gold background at 16% alpha fill the rest, and the inner 12/10dp
            // padding spaces the content inside the tint.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.gold.copy(alpha = 0.16f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The warning icon has a null description, so accessibility services treat it as
                // decorative.
                Icon(
                    Icons.Filled.ErrorOutline, null, modifier = Modifier.size(20.dp), tint = colors.gold
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text all width left after the fixed 20dp and 18dp icons, so
                // long messages wrap instead of pushing the close icon out; Alignment.Top keeps
                // both icons level with the first line.
                Text(
                    banner, modifier = Modifier.weight(1f), color = colors.textPrimary,
                    fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium,
                )
                // Tapping writes null back into the shared state, which is the only way this class
                // dismisses the banner.
                Icon(
                    Icons.Filled.Close,
                    "关闭提示",
                    modifier = Modifier.size(18.dp).clickable { bannerState.value = null },
                    tint = colors.textSecondary,
                )
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}
