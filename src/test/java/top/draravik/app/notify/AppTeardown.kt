package top.draravik.app.notify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import top.draravik.app.GoldAlertApp
import top.draravik.app.di.AppContainer

/**
 * Robolectric keeps one class loader for all tests of a run, so the DataStore (and the token in it)
 * is shared while each test's container keeps its coroutines: end this test's container scopes so
 * its watchers don't wake in later tests, then sign out.
 */
internal fun GoldAlertApp.endContainer() {
    // Scopes first: a watcher that saw the sign-out would stop services after the test has ended.
    for (name in listOf("appScope", "sseScope")) {
        (AppContainer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(container) as CoroutineScope).cancel()
    }
    runBlocking { container.tokenStore.clearToken() }
}
