/*
 * Shows an activation-code form. The typed key lives in local remembered state, the view model
 * does the redemption, and any toast text it publishes appears in a top snackbar. The view model
 * is built from the app container's recharge, subscription and auth repositories, and the button
 * hands the trimmed key and the back callback to it.
 */
package top.draravik.app.ui.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.profile.ProfilePrimaryButton
import top.draravik.app.ui.profile.ProfileTopBar
import top.draravik.app.ui.theme.Gold

/**
 * 激活订阅：输入激活码兑换会员时长，成功后返回。
 */
@Composable
fun ActivateScreen(onBack: () -> Unit) {
    val container = appContainer()
    // The factory runs only when the current owner has no MembershipViewModel yet; later
    // recompositions get the existing instance, so the container captured above is read only at
    // creation.
    val vm: MembershipViewModel = viewModel(factory = viewModelFactory {
        initializer { MembershipViewModel(container.rechargeRepo, container.subscriptionRepo, container.authRepo) }
    })
    val toast by vm.toast.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Held with remember, the typed key survives recomposition but not a configuration change or
    // leaving the screen.
    var key by remember { mutableStateOf("") }
    val c = Gold.current

    // Keyed on toast, the effect restarts whenever the text changes. showSnackbar suspends until
    // the snackbar is dismissed, so consumeToast runs only afterwards, and a null toast does
    // nothing.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    // Inside, the background is applied before the scaffold padding, so the theme colour also
    // fills the area under the bars.
    Scaffold(topBar = { ProfileTopBar("激活订阅", onBack) }, snackbarHost = { TopSnackbarHost(snackbar) }, containerColor = c.bg) { pad ->
        Column(
            Modifier.fillMaxSize().background(c.bg).padding(pad).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                placeholder = { Text("输入激活码", color = c.textSecondary) },
                singleLine = true,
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
            // A blank key is refused here: the button takes no click until a key is typed.
            ProfilePrimaryButton("立即激活", Modifier.fillMaxWidth(), Icons.Filled.Redeem, primary = key.isNotBlank()) {
                // The key is trimmed before sending, and onBack is passed to activate as its
                // trailing callback rather than called here, so when the screen closes is left to
                // the view model.
                vm.activate(key.trim()) { onBack() }
            }
        }
    }
}
