/*
 * Shows the support chat for one issue. SupportChatScreen gets a SupportChatViewModel keyed by
 * issue and role, collects its message, title, loading, sending and toast flows, and renders them
 * as a scrolling list of bubbles above a compose bar. Sending clears the local input and passes
 * the text to vm.send, after which the list follows whatever the view model's messages flow emits.
 * ChatBubble picks alignment, colour, corner shape and sender label from whether the message is
 * the viewer's own. formatChatTime turns the server timestamp into a short label in Shanghai time.
 */
package top.draravik.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.initializer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import top.draravik.app.data.model.FeedbackMessage
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.profile.ProfileTopBar
import top.draravik.app.ui.theme.Gold

@Composable
fun SupportChatScreen(
    issueId: Long,
    isAdmin: Boolean,
    onBack: () -> Unit,
) {
    val container = appContainer()
    // The key joins issueId and isAdmin, so each issue and role pair gets its own view model in
    // the store. Without it, a second chat opened from the same owner would reuse the first
    // instance and show the wrong issue. The factory reads container, issueId and isAdmin only
    // when it creates that instance.
    val vm: SupportChatViewModel = viewModel(
        key = "chat-$issueId-$isAdmin",
        factory = viewModelFactory { initializer { SupportChatViewModel(container.supportRepo, issueId, isAdmin) } },
    )
    val messages by vm.messages.collectAsState()
    val peerTitle by vm.peerTitle.collectAsState()
    val loading by vm.loading.collectAsState()
    val sending by vm.sending.collectAsState()
    val toast by vm.toast.collectAsState()
    val c = Gold.current
    val snackbar = remember { SnackbarHostState() }
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only after it
    // has been shown. If toast changes first, the effect restarts with the new value and
    // consumeToast is not called for the old one.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }
    // Keyed on the count, not the list, so it scrolls only when messages are added or removed. For
    // example, going from 3 to 4 messages scrolls to index 3. The isNotEmpty check keeps lastIndex
    // from being -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    // Zero contentWindowInsets means the Scaffold adds no system-bar padding of its own, so inner
    // carries only the top bar's space. Only admins see peerTitle; users always see a fixed title.
    Scaffold(
        topBar = {
            ProfileTopBar(
                title = if (isAdmin) peerTitle else "在线客服",
                onBack = onBack,
            )
        },
        snackbarHost = { TopSnackbarHost(snackbar) },
        containerColor = c.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .background(c.bg)
                .padding(inner),
        ) {
            Text(
                text = "会话 #$issueId",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = c.textSecondary,
                fontSize = 11.sp,
            )
            // The spinner shows only while nothing has loaded yet. A reload with messages already
            // present keeps the list on screen.
            if (loading && messages.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LoadingBox()
                }
            } else {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each bubble's position and state stable as new messages
                    // are appended; two messages sharing an id would make LazyColumn throw. isMine
                    // is true for "admin" messages when an admin is viewing and for "user"
                    // messages when a user is viewing, and any other role counts as the peer on
                    // both sides.
                    items(messages, key = { it.id }) { msg ->
                        val isMine = if (isAdmin) msg.sender_role == "admin" else msg.sender_role == "user"
                        ChatBubble(msg = msg, isMine = isMine)
                    }
                }
            }
            // Compose bar
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(c.card)
                    .border(0.5.dp, c.border, RoundedCornerShape(0.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // heightIn lets the input grow with its lines from 42.dp up to 110.dp, then stops
                // growing.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 42.dp, max = 110.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(c.cardAlt)
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // decorationBox draws the hint under the field only while input is empty.
                    // inner() must still be called, or no editable text is drawn.
                    BasicTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = c.textPrimary, fontSize = 14.sp, lineHeight = 20.sp),
                        cursorBrush = SolidColor(c.gold),
                        decorationBox = { inner ->
                            if (input.isEmpty()) {
                                Text("输入消息…", color = c.textSecondary, fontSize = 14.sp)
                            }
                            inner()
                        },
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Input of only whitespace, such as "   ", or an ongoing send disables the button.
                // The button's background and the icon's tint both follow this same flag.
                val sendEnabled = !sending && input.isNotBlank()
                val btnBg = if (sendEnabled) Brush.linearGradient(listOf(c.gold, c.goldDeep))
                else Brush.linearGradient(listOf(c.cardAlt, c.cardAlt))
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(btnBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text is copied before input is cleared, so the typed text is what gets
                    // sent. The field empties at once, before the send's result is known, and
                    // nothing here puts the text back.
                    IconButton(
                        onClick = {
                            val text = input
                            input = ""
                            vm.send(text)
                        },
                        modifier = Modifier.size(40.dp),
                        enabled = sendEnabled,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "发送",
                            modifier = Modifier.size(18.dp),
                            tint = if (sendEnabled) c.onGold else c.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one message as a label, a bubble and a time, aligned to the right for the viewer's own
 * messages and to the left for the peer's.
 */
@Composable
private fun ChatBubble(msg: FeedbackMessage, isMine: Boolean) {
    val c = Gold.current
    // 不同形状: 自己靠右 bubble 右下尖角，对端靠左 bubble 左下尖角
    val shape = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomStart = if (isMine) 16.dp else 4.dp,
        bottomEnd = if (isMine) 4.dp else 16.dp,
    )
    // Own messages get a translucent gold gradient, stronger in dark theme (alpha 0.28 to 0.18
    // against 0.20 to 0.12). null marks the peer, whose bubble falls back to the plain card colour
    // below.
    val bubbleBrush = if (isMine) {
        Brush.linearGradient(
            listOf(
                c.gold.copy(alpha = if (c.isDark) 0.28f else 0.20f),
                c.gold.copy(alpha = if (c.isDark) 0.18f else 0.12f),
            ),
        )
    } else null
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The max width makes long messages wrap inside 290.dp instead of spanning the whole row.
        Column(
            Modifier.widthIn(max = 290.dp),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        ) {
            // "admin" is always "客服"; another role is "我" on the user's side and "用户" in the
            // admin's chat.
            val senderLabel = if (msg.sender_role == "admin") "客服" else if (isMine) "我" else "用户"
            Text(
                senderLabel,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = c.textSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
            )
            Box(
                Modifier
                    .clip(shape)
                    .then(
                        if (bubbleBrush != null) Modifier.background(bubbleBrush)
                        else Modifier.background(c.card),
                    )
                    .border(0.5.dp, if (isMine) c.gold.copy(alpha = 0.25f) else c.border, shape)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    msg.content,
                    color = c.textPrimary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
            // formatChatTime gives an empty string for a null or blank created_at, so this line
            // then shows no time.
            Text(
                formatChatTime(msg.created_at),
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                color = c.textSecondary.copy(alpha = 0.85f),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Tries each pattern in order, and the first one that parses wins. The result is printed as "MM-dd
 * HH:mm" in Shanghai time, so a 'Z' timestamp at 16:05 UTC shows as 00:05 on the next day.
 */
private fun formatChatTime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    // The outer catch covers errors outside the per-pattern attempts and falls back to the same
    // truncated raw text.
    return try {
        val fmts = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
        )
        var date: Date? = null
        for (p in fmts) {
            try {
                val sdf = SimpleDateFormat(p, Locale.US)
                // The test is on the pattern text, so only the two patterns ending in a quoted 'Z'
                // are read as UTC. Times without it are taken as Shanghai local time.
                if (p.contains("Z")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                else sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                // SimpleDateFormat.parse(String) may stop before the end of the string, so a
                // longer pattern must come before its own prefix. Otherwise a ".SSS'Z'" string
                // could match the plain 'T' pattern and be read as Shanghai time. A failed parse
                // throws and the next pattern is tried.
                date = sdf.parse(raw)
                if (date != null) break
            } catch (_: Exception) {}
        }
        // With no match, this shows the first 16 characters, which for an ISO-like string runs
        // from the year through the minutes.
        if (date == null) return raw.take(16)
        val out = SimpleDateFormat("MM-dd HH:mm", Locale.US)
        out.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        out.format(date)
    } catch (_: Exception) { raw.take(16) }
}
