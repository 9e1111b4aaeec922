/*
 * Shows one of four inbox states, chosen from the loading flag, the error and the session list: a
 * spinner, an error with retry, an empty-state prompt, or a scrolling list of session cards.
 * Loading and error only take over while the list is empty, so existing sessions stay visible
 * during a reload or after a failed one. The empty-state button only sets showNew, and opening a
 * chat goes through onOpenChat with the session id.
 */
package top.draravik.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.draravik.app.data.model.AdminFeedbackIssue
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.profile.IconWell
import top.draravik.app.ui.profile.ProfilePrimaryButton
import top.draravik.app.ui.theme.GoldColors

@Composable
private fun SupportInboxContent(
    inner: PaddingValues,
    colors: GoldColors,
    sessions: List<AdminFeedbackIssue>,
    loading: Boolean,
    error: String?,
    showNew: MutableState<Boolean>,
    model: SupportInboxViewModel,
    onOpenChat: (kotlin.Long) -> kotlin.Unit,
) {
    Box(Modifier.fillMaxSize().background(colors.bg).padding(inner)) {
        // Branch order matters because loading is checked before error. For example, with loading
        // true, error non-null and no sessions, LoadingBox is shown.
        when {
            loading && sessions.isEmpty() -> LoadingBox()
            // Retry calls model.load again, and the error text is shown as given.
            error != null && sessions.isEmpty() -> ErrorRetry(error, onRetry = { model.load() })
            sessions.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp).enterSlideFade(index = 0),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconWell(Icons.Filled.SupportAgent, size = 64.dp, iconSize = 30.dp)
                Spacer(Modifier.height(16.dp))
                Text("还没有客服会话", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("有问题随时发起咨询，我们会尽快回复", color = colors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))
                // Only sets showNew to true; this function renders no new-session form itself.
                ProfilePrimaryButton("发起咨询", Modifier.fillMaxWidth(0.55f), Icons.Filled.ChatBubbleOutline, onClick = { showNew.value = true })
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying items by session id keeps each card tied to its session when the list
                // changes. Ids must be unique, because LazyColumn rejects duplicate keys.
                itemsIndexed(sessions, key = { _, s -> s.id }) { _, s ->
                    SessionCard(s, 0, { onOpenChat(s.id) })
                }
            }
        }
    }
}
