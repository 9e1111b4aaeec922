/*
 * Shows the signed-in user's email in a scrollable settings page, reading it from a
 * ProfileViewModel that the screen itself asks to load when it first appears.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold

/**
 * 账号信息 —— 账号设置子页，展示当前登录的邮箱.
 * 头部采用自绘返回条；灰色胶囊样式由 `ProfileGroup` 提供.
 */
@Composable
fun AccountSettingsScreen(onBack: () -> Unit) {
    val container = appContainer()
    // viewModel() reuses an existing instance for the current owner, so this factory, wired to the
    // container's three repositories, runs only when none exists yet.
    val vm: ProfileViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ProfileViewModel(container.profileRepo, container.subscriptionRepo, container.authRepo) }
        },
    )
    val snackbar = remember { SnackbarHostState() }
    val c = Gold.current
    // Recomposes whenever vm.me emits; email falls back to the placeholder text when me, its user
    // or the email is null.
    val me by vm.me.collectAsState()
    val email = me?.user?.email ?: "未登录"

    // Keyed on Unit, so load runs once on entering composition and not on later recompositions.
    LaunchedEffect(Unit) { vm.load() }

    // The scaffold insets are applied before verticalScroll so they stay fixed, while the later
    // padding sits inside the scrolling content.
    Scaffold(
        topBar = { ProfileTopBar(title = "账号信息", onBack = onBack) },
        snackbarHost = { TopSnackbarHost(snackbar) },
        containerColor = c.bg,
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize()
                .background(c.bg)
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(Modifier.enterSlideFade()) {
                ProfileSectionTitle(text = "账号")
                ProfileGroup {
                    ProfileSettingRow(icon = Icons.Filled.Email, title = "邮箱", subtitle = email)
                }
            }
            // spacedBy adds 16dp before this 8dp spacer, and the bottom padding adds 12dp, so the
            // content ends 36dp below the section.
            Spacer(Modifier.height(8.dp))
        }
    }
}
