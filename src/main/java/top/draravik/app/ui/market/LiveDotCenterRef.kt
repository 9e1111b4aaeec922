package top.draravik.app.ui.market

import androidx.compose.ui.geometry.Offset

/** Mutable holder for the live dot center. */
internal class LiveDotCenterRef {
    /**
     * Plain field, so writing it does not itself trigger recomposition.
     */
    var center: Offset? = null
}
