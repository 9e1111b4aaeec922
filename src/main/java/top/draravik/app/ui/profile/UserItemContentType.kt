package top.draravik.app.ui.profile

private class UserItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must be within items, or the list lookup throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
