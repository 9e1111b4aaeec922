/*
 * Provides a content-type function that returns null for every item.
 */
package top.draravik.app.ui.profile

private object FeedbackDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
