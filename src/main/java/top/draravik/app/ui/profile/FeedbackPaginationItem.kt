/*
 * Shows a pagination bar in a lazy list with the page, maxPage and total count, and forwards the
 * previous and next callbacks unchanged.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.draravik.app.ui.components.PaginationBar

internal class FeedbackPaginationItem(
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
            "共 " + total + " 条",
            onPrev,
            onNext,
        )
    }
}
