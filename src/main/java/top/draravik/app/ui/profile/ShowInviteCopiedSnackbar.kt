/*
 * Shows a snackbar with fixed text, suspending the caller until the snackbar is dismissed.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.SnackbarHostState

internal suspend fun showInviteCopiedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("已复制邀请链接")
}
