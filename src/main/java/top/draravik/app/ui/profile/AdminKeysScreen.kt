/*
 * Card-key delivery page that wires AdminSettingsViewModel's key flows into AdminKeysTab. The
 * stock loads on entry, on refresh and on retry. Grab and generate actions are forwarded to the
 * ViewModel, and the results come back through the same flows. Messages from the ViewModel's toast
 * flow are shown in the snackbar and then consumed.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.ui.appContainer

// ====================== 卡密发货 ======================

@Composable
fun AdminKeysScreen(onBack: () -> Unit) {
    val container = appContainer()
    val vm: AdminSettingsViewModel = viewModel(factory = viewModelFactory {
        initializer { AdminSettingsViewModel(container.profileRepo) }
    })
    val tiers by vm.keyTiers.collectAsState()
    val stock by vm.keyStock.collectAsState()
    val history by vm.keyHistory.collectAsState()
    val loading by vm.keyLoading.collectAsState()
    val error by vm.keyError.collectAsState()
    val grabbingTierId by vm.grabbingTierId.collectAsState()
    val genLoading by vm.genLoading.collectAsState()
    val toast by vm.toast.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(Unit) { vm.loadKeyStock() }
    // The effect is keyed on toast: a new message cancels the one being shown and starts again
    // with it. consumeToast runs only after showSnackbar returns, that is, once the snackbar is
    // dismissed.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    AdminSubScaffold(title = "卡密发货", onBack = onBack, onRefresh = { vm.loadKeyStock() }, snackbar = snackbar) {
        // The tab receives plain values plus callbacks and never touches the ViewModel; every
        // action goes back through vm.
        AdminKeysTab(
            tiers = tiers,
            stock = stock,
            history = history,
            loading = loading,
            error = error,
            grabbingTierId = grabbingTierId,
            generating = genLoading,
            onRetry = { vm.loadKeyStock() },
            onGrab = { vm.grabKey(it) },
            onGen = { tierId, count -> vm.genKeys(tierId, count) },
        )
    }
}
