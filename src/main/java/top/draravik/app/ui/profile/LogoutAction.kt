/*
 * Logs out through container.authRepo, then calls onLogout; if logout throws, the callback never
 * runs.
 */
package top.draravik.app.ui.profile

import top.draravik.app.di.AppContainer

// 先退出登录，完成后再回调上层
suspend fun logoutAndLeave(
    container: AppContainer,
    onLogout: () -> Unit
) {
    container.authRepo.logout()
    onLogout()
}
