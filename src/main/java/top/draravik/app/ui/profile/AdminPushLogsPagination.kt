/*
 * Places a pagination bar as a lazy list item, showing the total count and forwarding previous and
 * next clicks to the view model.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.draravik.app.ui.components.PaginationBar

/** AdminPushLogsScreen 内推送日志分页控件 */
@Suppress("unused")
internal class AdminPushLogsPagination(
    private val page: Int,
    private val maxPage: Int,
    private val total: Int,
    private val vm: AdminPushLogsViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() = PaginationBar(
        page = page,
        maxPage = maxPage,
        totalText = "共 $total 条",
        onPrev = { vm.prev() },
        onNext = { vm.next(maxPage) },
    )
}
