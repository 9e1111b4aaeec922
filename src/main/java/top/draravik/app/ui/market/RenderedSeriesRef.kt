/*
 * Holds a mutable curve snapshot, null until one is assigned.
 */
package top.draravik.app.ui.market

/**
 * 承载当前帧实际渲染曲线的可变引用。
 */
internal class RenderedSeriesRef {
    var snap: CurveSnapshot? = null
}
