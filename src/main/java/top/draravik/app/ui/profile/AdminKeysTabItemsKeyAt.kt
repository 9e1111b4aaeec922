/*
 * Maps an index to its item's key by reading items[index].
 */
package top.draravik.app.ui.profile

private class AdminKeysTabItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
