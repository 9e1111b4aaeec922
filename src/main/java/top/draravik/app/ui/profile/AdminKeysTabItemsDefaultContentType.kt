/*
 * Content-type function that ignores its item and always returns null.
 */
package top.draravik.app.ui.profile

private object AdminKeysTabItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
