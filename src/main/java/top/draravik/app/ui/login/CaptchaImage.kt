/*
 * Shows a captcha inside a rounded, lightly tinted box and hands presses to onRefresh through
 * pressScale, with enabled set to false while loading. The SVG text is turned into a bitmap by
 * renderSvg and cached per distinct svg value. The box shows the image when there is one, a
 * spinner while loading, and a refresh icon otherwise.
 */
package top.draravik.app.ui.login

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.caverock.androidsvg.SVG
import top.draravik.app.ui.components.pressScale
import kotlin.math.roundToInt

@Composable
fun CaptchaImage(
    svg: String?,
    loading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(12.dp)
    // Keyed on svg, so the costly render runs again only when the string changes; a null svg or a
    // failed render leaves bitmap null.
    val bitmap = remember(svg) { svg?.let { renderSvg(it) } }
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .pressScale(enabled = !loading, onClick = onRefresh),
        contentAlignment = Alignment.Center
    ) {
        // The image is checked before loading, so while loading is true an already rendered image
        // stays on screen until svg changes.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "图形验证码，点击刷新",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        } else if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White.copy(alpha = 0.8f),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "加载验证码",
                modifier = Modifier.size(20.dp),
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
    }
}

/** Renders the SVG captcha to a bitmap at three times its view box size; null if rendering fails. */
private fun renderSvg(svg: String): Bitmap? = runCatching {
    val picture = SVG.getFromString(svg)
    // A missing view box, or one with a zero or negative width or height, falls back to 118 by 52.
    val w = (picture.documentViewBox?.width()?.takeIf { it > 0f } ?: 118f)
    val h = (picture.documentViewBox?.height()?.takeIf { it > 0f } ?: 52f)
    val scale = 3f
    val bmpW = (w * scale).roundToInt()
    val bmpH = (h * scale).roundToInt()
    // Setting the document size to the bitmap size makes the view box scale to fill it: a 118 by
    // 52 view box gives a 354 by 156 bitmap.
    picture.documentWidth = bmpW.toFloat()
    picture.documentHeight = bmpH.toFloat()
    val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
    // Any exception thrown while parsing or drawing is caught by runCatching, and the function
    // then returns null.
    picture.renderToCanvas(Canvas(bitmap))
    bitmap
}.getOrNull()
