package top.draravik.app.ui.profile

/**
 * Maps every item to null, so all items share one value.
 */
private object AdminKeysTabItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
