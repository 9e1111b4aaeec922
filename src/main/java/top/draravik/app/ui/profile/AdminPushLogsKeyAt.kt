package top.draravik.app.ui.profile

/** AdminPushLogsScreen 列表 key：按索引取元素后调用 key */
@Suppress("unused")
internal class AdminPushLogsKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * index must lie within items. An out-of-range value throws before key runs.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
