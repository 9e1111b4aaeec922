package top.draravik.app.ui.profile

/** AdminPushLogsScreen 列表 contentType：按索引取元素后调用 contentType */
@Suppress("unused")
internal class AdminPushLogsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must index items. Unlike the key, the result may be null.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
