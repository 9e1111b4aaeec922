/*
 * Builds the theme page on a ProfileViewModel made from the app container's profile, subscription
 * and auth repositories. The current mode flows from vm.theme into two segment options, and a tap
 * hands the chosen mode to vm.setTheme together with a callback that writes it to the token store.
 * Any message the view model puts in vm.toast is shown in a top snackbar and then handed back
 * through consumeToast.
 */
package top.draravik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.theme.Gold

/** 主题切换：浅色 / 深色。先存本地立即生效（MainActivity 读取），再同步到云端。 */
@Composable
fun ThemeScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory runs only when no ProfileViewModel exists yet for this owner; later
    // recompositions reuse the existing instance, so the container captured here is read only the
    // first time.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory {
        initializer { ProfileViewModel(container.profileRepo, container.subscriptionRepo, container.authRepo) }
    })
    val theme by vm.theme.collectAsState()
    val toast by vm.toast.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val c = Gold.current
    // Keyed on toast, so the effect restarts whenever the message changes; showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is consumeToast called.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    Scaffold(topBar = { ProfileTopBar("主题切换", onBack) }, snackbarHost = { TopSnackbarHost(snackbar) }, containerColor = c.bg) { pad ->
        Column(Modifier.fillMaxSize().background(c.bg).padding(pad).padding(horizontal = 16.dp, vertical = 12.dp)) {
            ProfileSectionTitle("外观")
            ProfileGroup(Modifier.enterSlideFade(), contentPadding = PaddingValues(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The first string of each pair is both the value compared with vm.theme and
                    // the value saved; a stored theme that is neither "light" nor "dark" leaves no
                    // option selected.
                    listOf("light" to "浅色", "dark" to "深色").forEach { (mode, label) ->
                        ProfileSegmentOption(label, theme == mode, Modifier.weight(1f)) {
                            // The lambda receives the mode as it and saves it through tokenStore;
                            // setTheme decides when that save runs.
                            vm.setTheme(mode) { container.tokenStore.saveTheme(it) }
                        }
                    }
                }
            }
        }
    }
}
