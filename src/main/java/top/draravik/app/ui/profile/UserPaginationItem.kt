package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class UserPaginationItem(
    private val page: Int,
    private val maxPage: Int,
    private val total: Int,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        PaginationBar(
            page,
            maxPage,
            "共 " + total + " 人",
            onPrev,
            onNext,
        )
    }
}
