/*
 * Shows a snackbar after a successful grant, using the server's message or a default text.
 */
package top.draravik.app.ui.profile

import androidx.compose.material3.SnackbarHostState
import top.draravik.app.data.model.AdminCompensationResp
import top.draravik.app.data.model.ApiResult

/** AdminCompensationScreen 发放成功后的 snackbar 提示 */
@Suppress("unused")
internal class AdminCompensationResultSnackbar(
    private val snackbar: SnackbarHostState,
    private val result: ApiResult<AdminCompensationResp>,
) {
    suspend operator fun invoke() {
        // The cast throws unless result is ApiResult.Success, so call this only on success; a null
        // message falls back to 发放成功.
        val msg = (result as ApiResult.Success).data.message ?: "发放成功"
        snackbar.showSnackbar(msg)
    }
}
