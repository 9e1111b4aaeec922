/*
 * Holds a mutable Y scale, null until one is assigned.
 */
package top.draravik.app.ui.market

internal class RenderedYScaleRef {
    var snap: YScale? = null
}
