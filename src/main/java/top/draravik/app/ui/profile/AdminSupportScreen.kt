/*
 * Admin support-ticket list with status filter tabs, paging and an edit dialog, all driven by
 * AdminSettingsViewModel flows. Choosing a filter calls filterFeedback, tapping a row opens its
 * chat through onOpenThread, and the edit icon loads the detail that makes FeedbackDetailDialog
 * appear. The dialog keeps a local draft of status and note and sends it with
 * updateFeedbackStatus. Toasts from the ViewModel go to the top snackbar and are consumed after
 * display.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.data.model.AdminFeedbackIssueDetail
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.theme.Gold

/**
 * 客服工单（管理端）：按状态筛选、分页；点会话进入管理端聊天，点「处理」改状态与备注。
 */
@Composable
fun AdminSupportScreen(onBack: () -> Unit, onOpenThread: (Long) -> Unit) {
    val container = appContainer()
    val vm: AdminSettingsViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminSettingsViewModel(container.profileRepo) }
    })
    val feedback by vm.feedback.collectAsState()
    val page by vm.feedbackPage.collectAsState()
    val total by vm.feedbackTotal.collectAsState()
    val loading by vm.feedbackLoading.collectAsState()
    val error by vm.feedbackError.collectAsState()
    val options by vm.feedbackStatusOptions.collectAsState()
    val status by vm.feedbackStatus.collectAsState()
    val detail by vm.feedbackDetail.collectAsState()
    val toast by vm.toast.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val c = Gold.current

    // Runs on every entry, so coming back from a chat shows fresh unread counts.
    LaunchedEffect(Unit) { vm.loadFeedback() }
    // Same toast pattern as the other admin pages: a new toast restarts the effect, and
    // consumeToast runs after the snackbar closes.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    AdminSubScaffold(title = "客服工单", onBack = onBack, onRefresh = { vm.loadFeedback() }, snackbar = snackbar) {
        Column(Modifier.fillMaxSize()) {
            // "" is prepended for the all-statuses tab. Map plus keeps insertion order, so that
            // tab stays first even if options also has a "" key, in which case its label wins.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                (mapOf("" to "全部") + options).forEach { (key, label) ->
                    ProfileSegmentOption(label, status == key, Modifier.weight(1f)) { vm.filterFeedback(key) }
                }
            }
            when {
                // The spinner and error views replace only an empty list. If items are already
                // shown, a reload or a failure leaves them on screen.
                loading && feedback.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) { LoadingBox() }
                error != null && feedback.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth()) {
                    // error is a delegated local, so Kotlin cannot smart-cast it; the !! relies on
                    // the same branch's error != null check.
                    ErrorRetry(error!!) { vm.loadFeedback() }
                }
                feedback.isEmpty() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("暂无工单", color = c.textSecondary)
                }
                else -> LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // One FeedbackIssueItem is built per list composition and shared by every row.
                    // Its click maps the row to the issue id for onOpenThread.
                    val issueItem = FeedbackIssueItem(feedback) { onOpenThread(it.id) }
                    // Issue ids are the item keys, so they must be unique in the list; LazyColumn
                    // rejects duplicate keys.
                    items(feedback.size, key = { feedback[it].id }) { index ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { with(issueItem) { Content(index) } }
                            // This fetches the issue by id; the dialog appears only after
                            // feedbackDetail becomes non-null.
                            IconButton(onClick = { vm.openFeedbackDetail(feedback[index].id) }) {
                                Icon(Icons.Filled.EditNote, "处理", tint = c.textSecondary)
                            }
                        }
                    }
                    item {
                        // Ceiling division: a total of 45 with a page size of 20 gives (45+19)/20
                        // = 3 pages. A total of 0 gives 0, raised to 1 so the pager never shows
                        // zero pages.
                        val maxPage = ((total + vm.pageSize - 1) / vm.pageSize).coerceAtLeast(1)
                        // Pagination is the list's last item, so it scrolls with the tickets.
                        with(FeedbackPaginationItem(page, maxPage, total, vm::prevFeedbackPage, vm::nextFeedbackPage)) { Content() }
                    }
                }
            }
        }
    }

    // The dialog is shown whenever detail is non-null; both the close button and dismissing
    // outside call clearFeedbackDetail.
    detail?.let { FeedbackDetailDialog(it, options, vm) }
}

/** 工单详情：改状态与备注；保存后详情刷新并保持打开。 */
@Composable
private fun FeedbackDetailDialog(
    issue: AdminFeedbackIssueDetail,
    options: Map<String, String>,
    vm: AdminSettingsViewModel,
) {
    val c = Gold.current
    // busy disables Save while any admin action is running, so a second tap cannot send the same
    // update twice.
    val busy by vm.actionLoading.collectAsState()
    // Keyed on the saved values, so a refreshed detail resets the draft to what the server holds.
    var status by remember(issue.id, issue.status) { mutableStateOf(issue.status) }
    // A null admin note becomes an empty draft.
    var note by remember(issue.id, issue.admin_note) { mutableStateOf(issue.admin_note.orEmpty()) }
    AlertDialog(
        onDismissRequest = { vm.clearFeedbackDetail() },
        containerColor = c.card,
        shape = RoundedCornerShape(18.dp),
        title = {
            Text(issue.email.ifBlank { "用户" }, color = c.textPrimary, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Long ticket text is cut to 6 lines with an ellipsis.
                Text(issue.content, color = c.textPrimary, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The dialog's options come without the "全部" entry, so a ticket can only be
                    // set to a real status. Tapping one changes only the local draft.
                    options.forEach { (key, label) ->
                        ProfileSegmentOption(label, status == key, Modifier.weight(1f)) { status = key }
                    }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    placeholder = { Text("备注", color = c.textSecondary) },
                    maxLines = 4,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = c.textPrimary,
                        unfocusedTextColor = c.textPrimary,
                        focusedContainerColor = c.cardAlt,
                        unfocusedContainerColor = c.cardAlt,
                        focusedBorderColor = c.gold,
                        unfocusedBorderColor = c.border,
                        cursorColor = c.gold,
                    ),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = { vm.updateFeedbackStatus(issue.id, status, note) }) {
                // The enclosing Save button sends the draft status and note for issue.id; nothing
                // changes on the server until it is pressed.
                Text("保存", color = c.gold)
            }
        },
        dismissButton = {
            TextButton(onClick = { vm.clearFeedbackDetail() }) { with(FeedbackDetailCloseText(c)) { Content() } }
        },
    )
}
