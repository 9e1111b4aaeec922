/*
 * Builds the profile tab's home screen. A ProfileViewModel created from the app container supplies
 * the /me data and membership state as flows, and the screen derives the admin flag and the trial
 * card's visibility from them. On entry it starts the profile load, copies the admin flag into the
 * container and refreshes support status in a child coroutine. The content is a scrolling stack of
 * groups that enter one after another, and every tappable entry reports a route string through
 * onOpen. GridMenu lays out tile items in fixed equal-width columns.
 */
package top.draravik.app.ui.profile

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.feature.supportcenter.refreshSupportStatus
import top.draravik.app.ui.theme.Gold

/**
 * 我的页根：
 *  - 头部资料卡（独立一组）
 *  - 新用户福利卡（符合试用条件且非会员时显示）
 *  - 会员服务、偏好与支持两个 sectionTitle + Group
 * 点资料卡 → profile_account；点新用户福利卡 → profile_membership。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileHomeScreen(onOpen: (String) -> Unit) {
    val c = Gold.current
    val container = appContainer()
    // The factory's initializer runs only when no ProfileViewModel exists yet for the current
    // ViewModelStoreOwner, so recompositions reuse the same instance and its repositories.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory {
        initializer { ProfileViewModel(container.profileRepo, container.subscriptionRepo, container.authRepo) }
    })
    val me by vm.me.collectAsState()
    val memberActive by vm.memberActive.collectAsState()
    // Stays false while me, user or role is null, because the nullable String equals only matches
    // null against null; until /me arrives, the role is treated as non-admin.
    val isAdmin = me?.user?.role.equals("admin", ignoreCase = true)
    // 按后端是否合格 + 是否已是会员决定入口显隐，天数取后端 trial.days（非正数时用 15）。
    val trialEligible = me?.trial?.eligible == true && !memberActive
    // Example: trial.days of 7 shows 7 in the card text, while a missing value, 0 or -3 all fall
    // back to 15.
    val trialDays = me?.trial?.days?.takeIf { it > 0 } ?: 15

    // Keyed on Unit, this block runs once when the screen enters composition and is cancelled when
    // it leaves. The isAdmin written here is whatever the first composition saw, which is false if
    // /me has not loaded yet.
    LaunchedEffect(Unit) {
        vm.load()
        // 客服入口可见性：异步拉取，不阻塞首屏。
        container.supportIsAdmin = isAdmin
        // Runs as a child coroutine of the effect, so it proceeds concurrently and is cancelled
        // together with the effect when the screen leaves composition.
        launch { refreshSupportStatus(container) }
    }
    // /me 异步加载完成后角色才回填：角色变化时再单独同步一次。
    LaunchedEffect(isAdmin) { container.supportIsAdmin = isAdmin }

    // Because contentWindowInsets is zero, pad carries only the top bar's height, so the column
    // below is offset just by the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的", color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() }) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.bg),
            )
        },
        containerColor = c.bg,
        // 内容区不额外叠加系统 insets
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        // 分组面板 + 逐组 horizontal padding
        Column(
            modifier = Modifier.fillMaxSize().background(c.bg).padding(pad).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            Spacer(Modifier.height(4.dp))
            // 资料卡独立成组，可点击；enterSlideFade 让首页内容交错入场。
            ProfileGroup(
                modifier = Modifier.enterSlideFade(delayMillis = 0).pressScale { onOpen(ProfileRoutes.ACCOUNT) },
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            ) {
                // The header receives the State holders themselves rather than the unwrapped me
                // and memberActive values, so it reads the current values on its own.
                ProfileHeaderGroup(c, vm.me.collectAsState(), vm, vm.memberActive.collectAsState())
            }
            // 新用户福利卡：符合试用条件且非会员时显示，点击进入会员中心。
            if (trialEligible) {
                Spacer(Modifier.height(12.dp))
                // Modifier order matters here: clip comes before the gradient so the gradient gets
                // rounded corners, and pressScale comes before padding so the whole card, padding
                // included, is the click target.
                Row(
                    modifier = Modifier.fillMaxWidth().enterSlideFade(delayMillis = 40)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(c.gold, c.goldDeep)))
                        .pressScale { onOpen(ProfileRoutes.MEMBERSHIP) }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                            .background(c.onGold.copy(alpha = 0.12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the texts beside the icon already carry
                        // the card's meaning.
                        Icon(Icons.Filled.CardGiftcard, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.onGold)
                    }
                    Spacer(Modifier.width(12.dp))
                    // Weight 1f lets the text column take all remaining width, which pushes the
                    // claim label and arrow to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("新用户福利", color = c.onGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("免费领取 $trialDays 天会员体验", color = c.onGold.copy(alpha = 0.78f), fontSize = 12.sp)
                    }
                    Text("领取", color = c.onGold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = c.onGold.copy(alpha = 0.7f),
                    )
                }
            }

            Spacer(Modifier.height(22.dp))
            ProfileSectionTitle("会员服务")
            // 分组延迟交错入场。
            ProfileGroup(modifier = Modifier.enterSlideFade(delayMillis = 70)) {
                ProfileMenuGroup(onOpen)
            }
            Spacer(Modifier.height(20.dp))
            ProfileSectionTitle("偏好与支持")
            ProfileGroup(modifier = Modifier.enterSlideFade(delayMillis = 110)) {
                // ProfileHomeGridContent returns a composable lambda, and the trailing () invokes
                // it immediately inside this group; it also receives isAdmin.
                ProfileHomeGridContent(onOpen, isAdmin)()
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Shows items as a grid of cols equal-width columns. Each cell is an icon well with an optional
 * count badge above a one-line, ellipsized title, and tapping a cell runs that item's own onClick.
 */
@Composable
internal fun GridMenu(items: List<GridItem>, cols: Int = 4) {
    val c = Gold.current
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // chunked requires cols above zero. Example: 6 items with cols 4 make rows of 4 and 2, and
        // the second row gets 2 weighted spacers, so its cells keep a quarter of the width and sit
        // at the left. An empty list produces no rows.
        items.chunked(cols).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { item ->
                    Column(
                        modifier = Modifier.weight(1f).pressScale(onClick = item.onClick).padding(vertical = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The badge is drawn only for positive counts; 0 or a negative count shows
                        // no badge at all.
                        BadgedBox(badge = { if (item.badge > 0) Badge { Text("${item.badge}") } }) {
                            IconWell(item.icon, size = 46.dp, iconSize = 22.dp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            item.title,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            color = c.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // 对齐网格：用 weight(1f) 占位填充缺失列，保证各列等宽且居左（不居中平铺）
                repeat(cols - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
