/*
 * Holds the profile section's navigation route strings as constants, so the home grid and other
 * callers pass the same strings the navigation graph matches. Only SUPPORT_CHAT has placeholders,
 * and supportChat fills them.
 */
package top.draravik.app.ui.profile

object ProfileRoutes {
    const val HOME = "profile_home"
    const val THEME = "profile_theme"
    const val NOTIFY = "profile_notify"
    const val SUPPORT = "profile_support"
    /** 客服会话页:{issueId} {isAdmin:1|0}。 */
    const val SUPPORT_CHAT = "profile_support_chat/{issueId}/{isAdmin}"
    /**
     * Encodes isAdmin as 1 or 0 to fit the placeholder. For example, supportChat(42, true) gives
     * "profile_support_chat/42/1", and with the default false it gives
     * "profile_support_chat/42/0".
     */
    fun supportChat(issueId: Long, isAdmin: Boolean = false) = "profile_support_chat/$issueId/${if (isAdmin) 1 else 0}"
    const val SETTINGS = "profile_settings"
    const val ABOUT = "profile_about"
    const val CHANGELOG = "profile_changelog"
    const val ADMIN = "profile_admin"
    const val ADMIN_USERS = "profile_admin_users"
    const val ADMIN_SUPPORT = "profile_admin_support"
    const val ADMIN_SYSTEM = "profile_admin_system"
    const val ADMIN_KEYS = "profile_admin_keys"
    const val ADMIN_PUSH_LOGS = "profile_admin_push_logs"
    const val ADMIN_REVENUE = "profile_admin_revenue"
    const val ADMIN_COMPENSATION = "profile_admin_compensation"
    const val MEMBERSHIP = "profile_membership"
    const val ACTIVATE = "profile_activate"
    const val RECHARGE_HISTORY = "profile_recharge_history"
    const val INVITE = "profile_invite"
    const val ACCOUNT = "profile_account"
}
