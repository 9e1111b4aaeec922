/*
 * Shows the user's support conversations in a pull-to-refresh list and lets them start a new one
 * from a dialog. SupportInboxScreen gets a SupportInboxViewModel built on the container's
 * supportRepo and collects its sessions, loading, error, toast and creating flows. It calls load
 * once on entry and again on every pull. Both tapping a card and successfully creating an issue
 * pass an issue id to onOpenChat. SessionCard draws one AdminFeedbackIssue row; this screen always
 * passes unread 0 and showEmail false.
 */
package top.draravik.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.draravik.app.data.model.AdminFeedbackIssue
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.profile.IconWell
import top.draravik.app.ui.profile.ProfileGroup
import top.draravik.app.ui.profile.ProfileTopBar
import top.draravik.app.ui.theme.Gold

/**
 * 在线客服：会话列表，可发起新的客服咨询。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportInboxScreen(
  onBack: () -> Unit,
  onOpenChat: (issueId: Long) -> Unit,
) {
  val container = appContainer()
  // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
  // initializer runs only when none exists, and recomposition reuses the same view model.
  val vm: SupportInboxViewModel = viewModel(
    initializer = { SupportInboxViewModel(container.supportRepo) },
  )
  val sessions by vm.sessions.collectAsState()
  val loading by vm.loading.collectAsState()
  val error by vm.error.collectAsState()
  val toast by vm.toast.collectAsState()
  val creating by vm.creating.collectAsState()
  val c = Gold.current
  val snackbarHostState = remember { SnackbarHostState() }
  // The dialog flag and draft text live in remember, not the view model. They survive
  // recomposition but are reset if the activity is recreated.
  var showNew by remember { mutableStateOf(false) }
  var newText by remember { mutableStateOf("") }

  // Keyed on Unit, so this runs once when the screen enters composition. Later loads come only
  // from pull-to-refresh.
  LaunchedEffect(Unit) { vm.load() }
  // Each new non-null toast restarts this effect. showSnackbar suspends until the snackbar is
  // dismissed, then consumeToast clears the value, which relaunches the effect with null and does
  // nothing. If toast changes while a snackbar is showing, the old effect is cancelled before its
  // consumeToast runs.
  LaunchedEffect(toast) {
    toast?.let { snackbarHostState.showSnackbar(it); vm.consumeToast() }
  }

  Scaffold(
    snackbarHost = { TopSnackbarHost(hostState = snackbarHostState) },
    containerColor = c.bg,
    contentWindowInsets = WindowInsets(0, 0, 0, 0),
    topBar = {
      ProfileTopBar(
        title = "在线客服",
        onBack = onBack,
        actions = {
          IconButton(onClick = { showNew = true }) {
            Icon(Icons.Filled.Add, null, tint = c.textPrimary)
          }
        },
      )
    },
  ) { inner ->
    PullToRefreshBox(
      isRefreshing = loading,
      onRefresh = { vm.load() },
      modifier = Modifier.padding(inner).fillMaxSize(),
    ) {
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The branches are exclusive and checked in order, so an error replaces the whole list.
        // For example, an error with three loaded sessions shows only the error text. Session rows
        // are keyed by id, so items keep their identity when the list is reloaded.
        when {
          // A blank error string counts as no error. The !! cannot fail because this branch is
          // taken only when error is non-null.
          !error.isNullOrBlank() -> item {
            Text(error!!, color = c.down, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
          }
          // With no sessions, the text depends on loading. During the first load it says loading;
          // after a load that returned nothing it says there are no conversations.
          sessions.isEmpty() -> item {
            Text(
              if (loading) "加载中…" else "还没有会话",
              color = c.textSecondary,
              fontSize = 13.sp,
              modifier = Modifier.padding(8.dp),
            )
          }
          else -> items(sessions, key = { it.id }) { s ->
            SessionCard(
              session = s,
              unread = 0,
              onClick = { onOpenChat(s.id) },
              showEmail = false,
            )
          }
        }
      }
    }
  }

  // Dismissing by outside tap, back, or Cancel is ignored while creating is true, so the dialog
  // stays open until startSession finishes. Confirm is enabled only when not creating and the text
  // is not blank. The text is sent untrimmed. On success the callback clears the draft, closes the
  // dialog, and opens the new chat with the returned id.
  if (showNew) {
    AlertDialog(
      onDismissRequest = { if (!creating) showNew = false },
      containerColor = c.card,
      shape = RoundedCornerShape(18.dp),
      title = {
        Text("发起客服咨询", color = c.textPrimary, fontWeight = FontWeight.SemiBold)
      },
      text = {
        OutlinedTextField(
          value = newText,
          onValueChange = { newText = it },
          placeholder = { Text("描述你的问题", color = c.textSecondary) },
          minLines = 3,
          maxLines = 6,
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
      },
      confirmButton = {
        TextButton(
          enabled = !creating && newText.isNotBlank(),
          onClick = { vm.startSession(newText) { newText = ""; showNew = false; onOpenChat(it) } },
        ) { Text("发起", color = c.gold) }
      },
      dismissButton = {
        TextButton(onClick = { if (!creating) showNew = false }) {
          Text("取消", color = c.textSecondary)
        }
      },
    )
  }
}

/** 会话列表行 —— 图标 + 名称(管理员侧) + 最近消息预览 + 未读角标。 */
@Composable
internal fun SessionCard(
  session: AdminFeedbackIssue,
  unread: Int,
  onClick: () -> Unit,
  showEmail: Boolean = false,
  modifier: Modifier = Modifier,
) {
  val c = Gold.current
  // Falls back in order: last message preview, then content preview, then the first 80 characters
  // of content. For example, with no last message, an empty content preview and 200-character
  // content, the first 80 characters are shown. A non-null empty last message preview stops the
  // chain and is shown as the placeholder below.
  val preview = session.last_message_preview ?: session.content_preview.ifEmpty { session.content.take(80) }
  ProfileGroup(
    modifier = pressScale(modifier.fillMaxWidth(), onClick),
    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconWell(icon = Icons.Filled.ChatBubbleOutline, size = 40.dp, iconSize = 18.dp)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // With showEmail the title is the email, or "用户" when blank; otherwise it is the id,
          // e.g. id 42 gives "会话 #42". weight(1f, fill = false) lets a long title shrink and
          // ellipsize while leaving room for the badge, without stretching a short one.
          Text(
            if (showEmail) session.email.ifBlank { "用户" } else "会话 #${session.id}",
            color = c.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
          )
          // The badge appears only for positive counts and is capped in text: 7 shows "7", 150
          // shows "99+".
          if (unread > 0) {
            Spacer(Modifier.width(8.dp))
            Box(
              contentAlignment = Alignment.TopStart,
              modifier = Modifier
                .clip(CircleShape)
                .background(c.up)
                .padding(horizontal = 7.dp, vertical = 2.dp),
            ) {
              Text(
                if (unread > 99) "99+" else "$unread",
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
              )
            }
          }
        }
        Spacer(Modifier.height(4.dp))
        Text(
          preview.ifBlank { "（暂无消息）" },
          color = c.textSecondary,
          fontSize = 12.sp,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
          lineHeight = 16.sp,
        )
      }
    }
  }
}
