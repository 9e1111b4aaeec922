/*
 * Shows the changelog screen. A view model built from the container's appUpdateRepo is asked to
 * load when the screen is first composed, and its state picks the Scaffold body: a centered
 * loader, an error with retry, or a lazy list of timeline rows. Each row pairs a dot-and-line
 * column with a text column. The first entry gets a gold dot and a "最新" badge, and the last entry
 * drops its connector line and bottom padding.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.ChangelogEntry
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.theme.Gold

/* ---------------- 更新日志 ---------------- */

@Composable
fun ChangelogScreen(onBack: () -> Unit) {
    val g = Gold.current
    val container = appContainer()
    // The factory runs only when the owner has no ChangelogViewModel yet, so recompositions reuse
    // the same instance and its loaded state.
    val vm: ChangelogViewModel = viewModel(factory = viewModelFactory {
        initializer { ChangelogViewModel(container.appUpdateRepo) }
    })
    val state = vm.state
    // The Unit key makes this load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Scaffold(topBar = { ProfileTopBar("更新日志", onBack) }, containerColor = g.bg) { inner ->
        when (val s = state) {
            is ApiResult.Loading ->
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) { LoadingBox() }
            is ApiResult.Error ->
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    // Retry calls the same load used on entry, so the outcome goes back through
                    // the same three branches.
                    ErrorRetry(s.message, onRetry = { vm.load() })
                }
            is ApiResult.Success -> {
                val entries = s.data
                LazyColumn(
                    modifier = Modifier.fillMaxSize().background(g.bg).padding(inner),
                    contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
                ) {
                    // Position is found by comparing with == against the first and last items.
                    // With three entries, the first is latest, the middle is plain, and the third
                    // is last. A single entry is both, so it shows the badge but no connector
                    // line.
                    items(entries) { entry ->
                        ChangelogRow(
                            entry = entry,
                            isLatest = entry == entries.firstOrNull(),
                            isLast = entry == entries.lastOrNull(),
                        )
                    }
                }
            }
            else -> Unit
        }
    }
}

@Composable
private fun ChangelogRow(entry: ChangelogEntry, isLatest: Boolean, isLast: Boolean) {
    val g = Gold.current
    // The Min intrinsic height lets the timeline column's fillMaxHeight match the text column,
    // bottom padding included. This lets the connector reach the next row's dot.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 时间线：彩色圆点 + 连接线（最末项不画线）
        Column(
            modifier = Modifier.width(18.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The latest entry gets a solid gold dot, and every other entry gets a faded one at
            // 35% alpha.
            Box(
                Modifier.size(9.dp).clip(CircleShape)
                    .background(if (isLatest) g.gold else g.textSecondary.copy(alpha = 0.35f)),
            )
            // The last entry skips the connector so the timeline ends at its dot.
            if (!isLast) {
                Box(
                    Modifier.width(1.dp).fillMaxHeight().background(g.border.copy(alpha = 0.5f)),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // 内容：非最末项底部留出间距
        Column(
            modifier = Modifier.padding(bottom = if (isLast) 0.dp else 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Version, optional badge and the d field share one vertically centered line.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The v field gets a "v" prefix, so a value of 1.2 is shown as v1.2.
                Text("v${entry.v}", color = g.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (isLatest) {
                    Spacer(Modifier.width(8.dp))
                    // The 999.dp corner radius exceeds the badge's height, so the background is
                    // drawn as a full pill.
                    Text(
                        text = "最新",
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(g.gold.copy(alpha = 0.12f))
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = g.gold,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(entry.d, color = g.textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            // The n field sits below the header line with a 19.sp line height for multi-line text.
            Text(entry.n, color = g.textSecondary, fontSize = 12.5.sp, lineHeight = 19.sp)
        }
    }
}
