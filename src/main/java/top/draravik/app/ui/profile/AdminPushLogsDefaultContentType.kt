/*
 * Content-type function that maps every item, including null, to null.
 */
package top.draravik.app.ui.profile

/** AdminPushLogsScreen 列表默认 contentType，始终返回 null */
@Suppress("unused")
internal object AdminPushLogsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
