/*
 * Calls onLoggedIn for each emitted value that is neither null nor blank.
 */
package top.draravik.app.ui.login

import kotlinx.coroutines.flow.FlowCollector

private class LoggedInCollector(private val onLoggedIn: () -> Unit) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) onLoggedIn()
    }
}
