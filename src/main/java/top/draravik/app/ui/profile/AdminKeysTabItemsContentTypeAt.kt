/*
 * Turns a per-item content-type function into a per-index one by reading items[index].
 */
package top.draravik.app.ui.profile

private class AdminKeysTabItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
