/*
 * Holds two cached dot-layer bitmaps, each paired with an integer signature, plus two optional
 * offsets; all start as zero or null.
 */
package top.draravik.app.ui.market

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap

/** Cached dot layer bitmaps with their signatures. */
internal class DotLayerCache {
    var key: Int = 0
    var image: ImageBitmap? = null
    var patternKey: Int = 0
    var patternImage: ImageBitmap? = null
    var hi: Offset? = null
    var lo: Offset? = null
}
