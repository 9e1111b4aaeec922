package top.draravik.app.ui.profile

/** AdminPushLogsScreen 列表默认 contentType，始终返回 null */
@Suppress("unused")
internal object AdminPushLogsDefaultKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every list element gets the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
