/*
 * Shared pieces for the admin sub-pages: a scaffold with a back button, a title, a refresh action
 * and a snackbar host at the top, a one-line search field, and a date-time formatter for server
 * timestamps. Each screen creates its own SnackbarHostState and passes it in, so messages it shows
 * appear through TopSnackbarHost. The caller's content goes in a Box sized to the area the
 * scaffold leaves below the top bar.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.TimeFmt

/** 管理后台子页：返回 + 标题 + 右上角刷新，消息走顶部 snackbar。 */
@Composable
internal fun AdminSubScaffold(
    title: String,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    snackbar: SnackbarHostState,
    content: @Composable () -> Unit,
) {
    // Colors come from the Gold composition local, so they follow whatever theme encloses the
    // page.
    val c = Gold.current
    // Zero content insets keep the scaffold from adding system-bar padding, so inner carries only
    // the space the top bar takes.
    Scaffold(
        snackbarHost = { TopSnackbarHost(snackbar) },
        containerColor = c.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            ProfileTopBar(title = title, onBack = onBack, actions = {
                IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, "刷新", tint = c.textPrimary) }
            })
        },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) { content() }
    }
}

/** 单行搜索框：输入法的搜索键与右侧「搜索」都触发 onSearch。 */
@Composable
internal fun CompactSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val c = Gold.current
    // The shape is clipped before the background is drawn, so the fill gets the 10dp corners, and
    // the border uses the same shape. End padding is only 4dp because the trailing search label
    // adds 8dp of its own.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.cardAlt)
            .border(1.dp, c.border, RoundedCornerShape(10.dp))
            .padding(start = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, tint = c.textSecondary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the field all the width the icon and the search label leave, and the
        // 9dp vertical padding sets the bar's height.
        Box(Modifier.weight(1f).padding(vertical = 9.dp)) {
            // The placeholder sits in the same Box under the text field and shows only while value
            // is empty, so it disappears as soon as the first character is typed.
            if (value.isEmpty()) Text(placeholder, color = c.textHint, fontSize = 13.sp)
            // onSearch takes no argument, so the caller reads its own state for the query.
            // ImeAction.Search makes the keyboard show a search key.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = c.textPrimary, fontSize = 13.sp),
                cursorBrush = SolidColor(c.gold),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The label is handed the same onSearch as the keyboard action, so both paths run
        // identical code.
        Text(
            "搜索",
            color = c.gold,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.pressScale(onSearch).padding(horizontal = 8.dp, vertical = 9.dp),
        )
    }
}

/**
 * ISO 时间（带时区，如 "2025-01-02T03:04:05Z"）按上海时间显示为 "yyyy-MM-dd HH:mm"；
 * 空值显示 "--"，无法解析时原样显示前 16 个字符。
 */
internal fun formatDateTime(raw: String?): String {
    // Null, empty and whitespace-only input all give "--".
    if (raw.isNullOrBlank()) return "--"
    // The trimmed text must carry an offset for OffsetDateTime.parse. "2025-01-02T03:04:05" has
    // none, so the parse throws, runCatching turns that into null, and the fallback shows
    // "2025-01-02 03:04".
    val ms = runCatching { OffsetDateTime.parse(raw.trim()).toInstant().toEpochMilli() }.getOrNull()
        ?: return raw.replace('T', ' ').take(16)
    // Date and time are both built from the same epoch milliseconds, so the two parts always
    // describe one instant.
    return "${TimeFmt.ymd(ms)} ${TimeFmt.hm(ms)}"
}
