package top.draravik.app.notify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import top.draravik.app.GoldAlertApp
import top.draravik.app.di.AppContainer

/**
 * Robolectric keeps one class loader for all tests of a run, so the DataStore (and the token in it)
 * is shared while each test's container keeps its coroutines: sign out, then end this test's
 * container scopes so its watchers don't wake in later tests.
 */
internal fun GoldAlertApp.endContainer() {
    runBlocking { container.tokenStore.clearToken() }
    for (name in listOf("appScope", "sseScope")) {
        (AppContainer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(container) as CoroutineScope).cancel()
    }
}
