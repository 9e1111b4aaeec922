/*
 * Renders the invite page: a card with the user's invite code and per-invite reward, a
 * total-reward row, the invite link, and copy and share buttons for that link. Data flows one way,
 * from the invite state exposed by ProfileViewModel into local values that fall back to
 * placeholders until loading finishes. User actions go out through two file-level helpers, one
 * writing to the system clipboard and one launching a share chooser. Confirmation messages for
 * copying go through the single SnackbarHostState shared with the view model's toast stream.
 */
package top.draravik.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold
import top.draravik.app.ui.theme.GoldColors

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InviteScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory builds the view model from the container's profile, subscription and auth
    // repositories; viewModel() reuses an existing instance for the same owner, so the factory
    // only runs when none exists yet.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory {
        initializer { ProfileViewModel(container.profileRepo, container.subscriptionRepo, container.authRepo) }
    })
    val invite by vm.invite.collectAsState()
    val toast by vm.toast.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val c = Gold.current

    // Keyed on Unit, so load() runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the toast value. showSnackbar suspends until the message is dismissed, so
    // consumeToast is called only after it has been shown. A new toast arriving meanwhile cancels
    // this run and restarts it with the new text.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    // Until invite is loaded (null), link and code are empty, the per-invite reward shows 7 days
    // and the total shows 0.
    val link = invite?.invite_link.orEmpty()
    val code = invite?.invite_code.orEmpty()
    val rewardDays = invite?.reward_days_per_invite ?: 7
    val totalRewardDays = invite?.total_reward_days ?: 0
    // Lives inside this composable, so the copy menu's open state is lost if the screen leaves
    // composition.
    var showCopyMenu by remember { mutableStateOf(false) }

    Scaffold(topBar = { ProfileTopBar("邀请好友", onBack) }, snackbarHost = { TopSnackbarHost(snackbar) }, containerColor = c.bg) { pad ->
        Column(
            Modifier.fillMaxSize().background(c.bg).padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .enterSlideFade(delayMs = 0)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Brush.verticalGradient(listOf(c.gold.copy(alpha = 0.22f), c.card)))
                    .border(1.dp, c.gold.copy(alpha = 0.28f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                IconWell(Icons.Filled.GroupAdd, size = 48.dp, iconSize = 24.dp)
                Spacer(Modifier.height(12.dp))
                Text("你的邀请码", color = c.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // The Box gives the DropdownMenu an anchor, so the menu opens at the code text
                // rather than elsewhere on the card.
                Box {
                    // With no code yet, a dash is shown and the long-press guard below keeps the
                    // copy menu closed. The empty onClick is only there because combinedClickable
                    // requires one, so a plain tap does nothing.
                    Text(
                        if (code.isBlank()) "—" else code,
                        color = c.textPrimary,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                        modifier = Modifier.combinedClickable(
                            onClick = { },
                            onLongClick = { if (code.isNotBlank()) showCopyMenu = true },
                        ),
                    )
                    DropdownMenu(
                        expanded = showCopyMenu,
                        onDismissRequest = { showCopyMenu = false },
                    ) {
                        // The menu is closed before copying so it does not stay open behind the
                        // snackbar.
                        DropdownMenuItem(
                            text = { Text("复制邀请码") },
                            leadingIcon = { Icon(Icons.Filled.ContentCopy, null) },
                            onClick = {
                                showCopyMenu = false
                                copyToClipboard(context, "邀请码", code)
                                scope.launch { snackbar.showSnackbar("已复制邀请码") }
                            },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // rewardDays comes from the server value, or 7 while nothing is loaded, e.g. a
                // loaded value of 3 reads as 3 days for each side.
                Text(
                    "每邀请 1 位，双方各得 $rewardDays 天会员",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The delays of 0, 40, 70 and 100 ms passed to enterSlideFade stagger the sections
            // from top to bottom.
            ProfileGroup(modifier = Modifier.enterSlideFade(delayMs = 40)) {
                InviteTotalRewardRows(
                    totalRewardDays = totalRewardDays,
                    c = c,
                )
            }

            Column(
                Modifier.enterSlideFade(delayMs = 70),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ProfileSectionTitle("邀请链接")
                ProfileGroup {
                    InviteLinkItem(link = link, c = c)
                }
            }
            // The copy and share row appears only once a non-blank link exists, so neither helper
            // is ever called with an empty link.
            if (link.isNotBlank()) {
                Row(
                    Modifier.fillMaxWidth().enterSlideFade(delayMs = 100),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight 1f, so they split the row width equally after the
                    // 10 dp gap.
                    ProfileSecondaryButton(
                        "复制链接",
                        Modifier.weight(1f),
                        icon = Icons.Filled.ContentCopy,
                    ) {
                        copyToClipboard(context, "邀请链接", link)
                        // The link copy uses its own snackbar helper, unlike the code copy above,
                        // which shows its message inline.
                        scope.launch { showInviteCopiedSnackbar(snackbar) }
                    }
                    ProfilePrimaryButton(
                        "分享",
                        Modifier.weight(1f),
                        icon = Icons.Filled.Share,
                    ) {
                        shareText(context, link)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws a single row with no divider, since it is the only row in its group. It shows
 * totalRewardDays followed by a day unit in the accent colour.
 */
@Composable
private fun InviteTotalRewardRows(totalRewardDays: Int, c: GoldColors) {
    ProfileSettingRow(
        title = "累计获得奖励",
        icon = Icons.Filled.CardGiftcard,
        showDivider = false,
        trailing = { Text("$totalRewardDays 天", color = c.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) },
    )
}

@Composable
private fun InviteLinkItem(link: String, c: GoldColors) {
    // A blank link is shown as a dash, matching the code placeholder, so the group never collapses
    // to an empty line.
    Text(
        link.ifBlank { "—" },
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        color = c.textPrimary,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

private fun copyToClipboard(context: Context, label: String, text: String) {
    // The as-cast throws ClassCastException if the service lookup returns null. Clipboard and
    // share calls run on whatever context LocalContext supplied.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label names the clip for the system. Only the text reaches a paste target, and it
    // replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

private fun shareText(context: Context, text: String) {
    // ACTION_SEND with the text/plain type and EXTRA_TEXT lets any app that accepts plain text
    // receive the link. Wrapping it in createChooser always shows the picker, rather than reusing
    // a default app.
    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    context.startActivity(Intent.createChooser(intent, "分享邀请链接"))
}
