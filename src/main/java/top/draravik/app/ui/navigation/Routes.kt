/*
 * Declares three compile-time string constants, one for each route key.
 */
package top.draravik.app.ui.navigation

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val MAIN = "main"
}
