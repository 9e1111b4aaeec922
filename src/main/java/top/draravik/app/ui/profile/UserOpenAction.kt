package top.draravik.app.ui.profile

import top.draravik.app.data.model.AdminUser

/**
 * Binds one user to the callback so it can run with no arguments.
 */
private class UserOpenAction(
    private val onOpenUser: (AdminUser) -> Unit,
    private val user: AdminUser,
) : () -> Unit {
    override fun invoke() {
        onOpenUser(user)
    }
}
