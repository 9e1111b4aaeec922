/*
 * Hosts the profile section's own navigation graph, starting at ProfileRoutes.HOME, where each
 * destination gets callbacks that either push another route or pop back. A caller can pass
 * openRoute to jump straight to a destination. After navigating, the tab calls onOpenRouteConsumed
 * so the caller can clear it. Support chats for users and admins share one destination, which
 * reads issueId and isAdmin from the route string built by ProfileRoutes.supportChat. onLogout is
 * only forwarded to the settings screen.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import top.draravik.app.ui.membership.ActivateScreen
import top.draravik.app.ui.membership.MembershipScreen
import top.draravik.app.ui.membership.RechargeHistoryScreen
import top.draravik.app.ui.support.SupportChatScreen
import top.draravik.app.ui.support.SupportInboxScreen

@Composable
fun ProfileTab(
    onLogout: () -> Unit,
    openRoute: String? = null,
    onOpenRouteConsumed: () -> Unit = {},
) {
    // One controller is remembered across recompositions and shared by the effect and every
    // destination below, so they all act on the same back stack.
    val nav = rememberNavController()

    // Jump to a requested route once, keeping the profile home at the bottom of the stack.
    LaunchedEffect(openRoute) {
        // A null openRoute does nothing. The effect reruns only when openRoute changes, so passing
        // the same value again without clearing it will not navigate a second time.
        val target = openRoute ?: return@LaunchedEffect
        // popUpTo(HOME) with inclusive = false removes everything above home before pushing the
        // target. For example, HOME→SETTINGS→ABOUT with target MEMBERSHIP becomes HOME→MEMBERSHIP.
        // launchSingleTop avoids stacking a second copy when the target is already on top.
        nav.navigate(target) {
            launchSingleTop = true
            popUpTo(ProfileRoutes.HOME) { inclusive = false }
        }
        // Runs right after the navigation request so the caller can reset openRoute.
        onOpenRouteConsumed()
    }

    NavHost(navController = nav, startDestination = ProfileRoutes.HOME) {
        composable(ProfileRoutes.HOME) {
            // The home screen hands over raw route strings, which must match a route registered in
            // this graph or the navigation controller rejects them.
            ProfileHomeScreen(onOpen = { nav.navigate(it) })
        }
        composable(ProfileRoutes.ACCOUNT) {
            AccountSettingsScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.SETTINGS) {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onLogout = onLogout,
                onOpenAbout = { nav.navigate(ProfileRoutes.ABOUT) },
            )
        }
        composable(ProfileRoutes.MEMBERSHIP) {
            MembershipScreen(onBack = { nav.popBackStack() }, onOpenHistory = { nav.navigate(ProfileRoutes.RECHARGE_HISTORY) })
        }
        composable(ProfileRoutes.RECHARGE_HISTORY) {
            RechargeHistoryScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ACTIVATE) {
            ActivateScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.INVITE) {
            InviteScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.THEME) {
            ThemeScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.NOTIFY) {
            NotificationSettingsScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ABOUT) {
            AboutScreen(
                onBack = { nav.popBackStack() },
                onOpenChangelog = { nav.navigate(ProfileRoutes.CHANGELOG) },
            )
        }
        composable(ProfileRoutes.CHANGELOG) {
            ChangelogScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN) {
            // The admin home screen also passes raw route strings, which must be registered here.
            AdminHomeScreen(onBack = { nav.popBackStack() }, onOpenRoute = { nav.navigate(it) })
        }
        composable(ProfileRoutes.ADMIN_REVENUE) {
            AdminRevenueScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN_USERS) {
            AdminUsersScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN_SUPPORT) {
            AdminSupportScreen(
                onBack = { nav.popBackStack() },
                onOpenThread = { id -> nav.navigate(ProfileRoutes.supportChat(id, isAdmin = true)) },
            )
        }
        composable(ProfileRoutes.ADMIN_KEYS) {
            AdminKeysScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN_COMPENSATION) {
            AdminCompensationScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN_PUSH_LOGS) {
            AdminPushLogsScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.ADMIN_SYSTEM) {
            AdminSystemScreen(onBack = { nav.popBackStack() })
        }
        composable(ProfileRoutes.SUPPORT) {
            SupportInboxScreen(
                onBack = { nav.popBackStack() },
                onOpenChat = { id -> nav.navigate(ProfileRoutes.supportChat(id, isAdmin = false)) },
            )
        }
        composable(
            route = ProfileRoutes.SUPPORT_CHAT,
            arguments = listOf(
                navArgument("issueId") { type = NavType.LongType },
                navArgument("isAdmin") { type = NavType.IntType },
            ),
        ) { entry ->
            val issueId = entry.arguments?.getLong("issueId") ?: 0L
            // isAdmin travels as an Int. Only 1 means admin, and any other value or a missing
            // argument gives false.
            val isAdmin = (entry.arguments?.getInt("isAdmin") ?: 0) == 1
            SupportChatScreen(issueId = issueId, isAdmin = isAdmin, onBack = { nav.popBackStack() })
        }
    }
}
