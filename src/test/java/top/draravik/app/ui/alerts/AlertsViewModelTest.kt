/*
 * Checks that AlertsViewModel orders loaded rules by the order kept in AlertOrderStore, and that
 * it recovers from a failed load. Each view model gets a fakeApi that answers alertRules and
 * getSubscription by method name, and waitFor pumps the main looper until the state settles. The
 * store is one instance per test, so an order saved by one view model is read by the next one
 * built in the same test.
 */
package top.draravik.app.ui.alerts

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.local.AlertOrderStore
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.AlertRulesResp
import top.draravik.app.data.model.SubscriptionResp
import top.draravik.app.data.repo.AlertRepo
import top.draravik.app.data.repo.SubscriptionRepo
import top.draravik.app.notify.endContainer

@RunWith(RobolectricTestRunner::class)
class AlertsViewModelTest {
    private val store = AlertOrderStore(ApplicationProvider.getApplicationContext())

    /** Ends the app's container, so its watchers and 401 handling stop with this test. */
    @After
    fun tearDown() = ApplicationProvider.getApplicationContext<GoldAlertApp>().endContainer()

    private fun loaded(vararg rules: AlertRule): AlertsViewModel {
        val api = fakeApi { name, _ ->
            when (name) {
                "alertRules" -> AlertRulesResp(rules.toList())
                "getSubscription" -> SubscriptionResp()
                else -> null
            }
        }
        // Waits for a non-empty rule list, so callers must pass at least one rule or waitFor times
        // out after 5 s.
        return AlertsViewModel(AlertRepo(api), SubscriptionRepo(api), store).also { vm ->
            waitFor { vm.rules.value.isNotEmpty() }
        }
    }

    private fun AlertsViewModel.ids() = rules.value.map { it.id }

    @Test
    fun savedOrderPutsUnknownRulesFirst() {
        store.save(listOf(5, 3))
        // Rule 7 is absent from the saved order [5, 3], so it leads, and 5 and 3 follow in their
        // saved order.
        assertEquals(listOf(7L, 5L, 3L), loaded(AlertRule(3), AlertRule(7), AlertRule(5)).ids())
    }

    @Test
    fun moveStaysWithinItsKindAndIsKeptAfterReload() {
        val rules = arrayOf(AlertRule(1), AlertRule(2, rule_kind = "pnl"), AlertRule(3), AlertRule(4))
        val vm = loaded(*rules)
        // The price rules are 1, 3 and 4, because rule 2 is pnl; moving index 0 to 2 gives 3, 4,
        // 1, which fill the price slots around rule 2.
        vm.moveLocal("price", 0, 2)
        vm.moveLocal("price", 0, 3)  // past the kind's last index: ignored
        assertEquals(listOf(3L, 2L, 4L, 1L), vm.ids())
        vm.persistOrder()
        // A fresh view model over the same store reads back the persisted order.
        assertEquals(listOf(3L, 2L, 4L, 1L), loaded(*rules).ids())
    }

    @Test
    fun retryShowsLoadingAndASuccessClearsTheLoadError() {
        var online = false
        val answer = CountDownLatch(1)
        val api = fakeApi { name, _ ->
            when {
                // Until online is set, every call throws, so the constructor's own load ends with
                // an error.
                !online -> null
                // Holds the alertRules answer on the latch so that loading can be seen as true.
                name == "alertRules" -> AlertRulesResp().also { answer.await() }
                else -> SubscriptionResp()
            }
        }
        val vm = AlertsViewModel(AlertRepo(api), SubscriptionRepo(api), store)
        waitFor { vm.error.value != null }
        online = true
        vm.load()
        assertTrue(vm.loading.value)
        answer.countDown()
        waitFor { vm.error.value == null && !vm.loading.value }
    }
}
