/*
 * Shows the message from a SnackbarHostState as a banner that slides down from the top and is
 * dismissed by a timer or a tap. The host state's currentSnackbarData drives the whole flow: it
 * sets the banner's visibility, keys the auto-dismiss effect and supplies the text, which is
 * cached in remembered state. Calling dismiss on that data clears it, so the banner animates out.
 */
package top.draravik.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import top.draravik.app.ui.theme.Gold

/**
 * A SnackbarHost that renders a top-anchored banner.
 * When [avoidNavigationBars] is set, the host fills the full height and is
 * shifted by the navigation bar inset.
 */
@Composable
fun TopSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
    avoidNavigationBars: Boolean = true
) {
    // Reading currentSnackbarData here subscribes this composable to it, so it recomposes whenever
    // a message is shown or dismissed.
    val currentData = hostState.currentSnackbarData
    // Keep last message so exit animation doesn't flash empty text
    val displayMessage = remember { mutableStateOf("") }
    // Only track non-null data, so the last message stays visible while the banner animates out.
    if (currentData != null) displayMessage.value = currentData.visuals.message

    // Auto-dismiss based on visual duration
    LaunchedEffect(currentData) {
        // The effect is keyed on the data object, so it restarts for each new message and is
        // cancelled when the data changes. A timer therefore never dismisses a later message.
        if (currentData == null) return@LaunchedEffect

        val durationMs = when (currentData.visuals.duration) {
            SnackbarDuration.Short -> 2500L
            SnackbarDuration.Long -> 4000L
            // Indefinite messages get no timer, so only a tap or another dismiss call clears them.
            SnackbarDuration.Indefinite -> return@LaunchedEffect
        }

        // For example, a Short message waits 2500 ms here and is then dismissed.
        delay(durationMs)
        currentData.dismiss()
    }

    // The density is needed to turn the pixel inset into dp for the offset.
    val density = LocalDensity.current
    // Fill the whole height and offset by the navigation bar inset when requested.
    val bottomInsetsModifier = if (avoidNavigationBars) {
        // For example, a 126 px inset at density 3.0 becomes 42 dp.
        val navBarsBottomPx = WindowInsets.navigationBars.getBottom(density)
        val navBarsBottomDp = with(density) { navBarsBottomPx.toDp() }
        // Offset moves the whole full-height box, including the top-aligned banner, down by the
        // inset without changing its measured size.
        Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .offset(y = navBarsBottomDp)
    } else Modifier.fillMaxWidth()

    // The caller's modifier is applied first, and the sizing from bottomInsetsModifier is chained
    // after it.
    Box(
        modifier = modifier.then(bottomInsetsModifier),
        contentAlignment = Alignment.TopStart
    ) {
        // In the slide lambdas, -it is the content's own full height, so the banner enters from
        // just above its resting place and leaves the same way.
        AnimatedVisibility(
            // Visibility follows the current snackbar data.
            visible = currentData != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
        ) {
            // This padding sits inside AnimatedVisibility, so the slide distance also covers the
            // status bar and vertical padding.
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth()
                    // Keep it clear of the status bar area.
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // The click handler passed to pressScale uses a safe call because currentData may
                // already be null while the exit animation runs.
                Row(
                    modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Gold.current.card)
                    .border(1.dp, Gold.current.border, RoundedCornerShape(12.dp))
                    .pressScale { currentData?.dismiss() }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Gold.current.gold
                    )
                    Spacer(Modifier.width(9.dp))
                    // The text comes from displayMessage, not currentData, so it keeps its text
                    // while the banner animates out.
                    Text(
                        text = displayMessage.value,
                        color = Gold.current.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}
