package top.draravik.app.ui.profile

/** AdminPushLogsScreen 列表 contentType：按索引取元素后调用 contentType */
@Suppress("unused")
internal class AdminPushLogsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items. Unlike the key, the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
