/*
 * Renders one admin feedback issue as a session card in a lazy list, picking the issue by index.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.draravik.app.data.model.AdminFeedbackIssue
import top.draravik.app.ui.support.SessionCard

internal class FeedbackIssueItem(
    private val items: List<AdminFeedbackIssue>,
    private val onOpen: (AdminFeedbackIssue) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must be within items, or this throws IndexOutOfBoundsException.
        val item = items[index]

        // Passes this item's admin_unread flag and a callback that calls onOpen with this item.
        SessionCard(
            item,
            item.admin_unread,
            { onOpen(item) },
            true,
        )
    }
}
