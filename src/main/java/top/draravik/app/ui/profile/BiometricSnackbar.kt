package top.draravik.app.ui.profile

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a biometric prompt result message as a snackbar.
 */
suspend fun showBiometricSnackbar(snackbar: SnackbarHostState, msg: String) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the caller waits too.
    snackbar.showSnackbar(msg)
}
