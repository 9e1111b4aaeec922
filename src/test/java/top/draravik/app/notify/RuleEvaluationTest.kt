/*
 * Runs AppPriceAlertWatcher's private evaluate by reflection against one high rule at 500.0, with
 * a re-trigger step of 1.0, a re-arm gap of 2.0 and a 5-minute minimum. It checks the
 * notifications posted and the rule's state in AlertRuleStateStore. The watcher gets an Unconfined
 * scope and its rules field is overwritten by reflection. Each feed therefore evaluates just this
 * rule, called from the test thread.
 */
package top.draravik.app.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.model.AlertRule
import top.draravik.app.data.model.BankPrice

/** AppPriceAlertWatcher's rule evaluation: arm, re-arm, re-trigger step and minimum interval. */
@RunWith(RobolectricTestRunner::class)
class RuleEvaluationTest {
    private val app: GoldAlertApp = ApplicationProvider.getApplicationContext()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val rule = AlertRule(
        id = 7, bank_code = "CZB-JCJ", alert_type = "high", threshold_price = 500.0,
        retrigger_delta_price = 1.0, rearm_delta_price = 2.0, min_repeat_minutes = 5, is_active = true,
    )
    private val states = AlertRuleStateStore(app)
    private lateinit var watcher: AppPriceAlertWatcher

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = app.container
        watcher = AppPriceAlertWatcher(
            app, c.tokenStore, c.alertRepo, c.priceRepo, c.sseClient, CoroutineScope(Dispatchers.Unconfined),
        )
        AppPriceAlertWatcher::class.java.getDeclaredField("rules")
            .apply { isAccessible = true }.set(watcher, listOf(rule))
    }

    @After
    fun tearDown() = app.endContainer()

    /** Feeds one price; true when a notification was posted. */
    private fun feed(price: Double): Boolean {
        // Emptied first so the return value reflects only this feed.
        nm.cancelAll()
        // Each step stands for a later wave, so the 3-minute dedupe window is cleared.
        app.getSharedPreferences("notify_dedupe", Context.MODE_PRIVATE).edit().clear().commit()
        AppPriceAlertWatcher::class.java
            .getDeclaredMethod("evaluate", Map::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(watcher, mapOf("CZB-JCJ" to BankPrice(lastPrice = price)), "test")
        return shadowOf(nm).allNotifications.isNotEmpty()
    }

    @Test
    fun armedRuleFiresOnceAndRearmsPastTheGap() {
        assertFalse(feed(499.0))
        assertTrue(feed(500.0))
        // 500.0 counts as a crossing for a high rule; it fires and leaves the rule disarmed.
        assertEquals(false, states.get(rule)?.armed)
        // 500.5 is only 0.5 above the last trigger at 500.0, under the 1.0 step, and well inside 5
        // minutes.
        assertFalse(feed(500.5))
        // Not yet 2.0 below the threshold: stays disarmed.
        assertFalse(feed(498.5))
        assertEquals(false, states.get(rule)?.armed)
        // 498.0 is exactly 2.0 below the threshold, which re-arms the rule, so the next 500.0
        // fires again.
        assertFalse(feed(498.0))
        assertEquals(true, states.get(rule)?.armed)
        assertTrue(feed(500.0))
    }

    @Test
    fun disarmedRuleRetriggersOnStepOnlyAfterMinInterval() {
        states.put(rule, armed = false, lastTriggerPrice = 500.0, lastTriggerAtMs = System.currentTimeMillis())
        // 502.0 is 2.0 above the last trigger, but that trigger is from just now, so the 5-minute
        // minimum blocks it.
        assertFalse(feed(502.0))
        states.put(rule, armed = false, lastTriggerPrice = 500.0, lastTriggerAtMs = System.currentTimeMillis() - 6 * 60_000L)
        // With the last trigger 6 minutes ago the interval is met; 500.5 still falls short of the
        // 1.0 step, while 501.0 reaches it and becomes the new trigger price.
        assertFalse(feed(500.5))
        assertTrue(feed(501.0))
        assertEquals(501.0, states.get(rule)?.lastTriggerPrice)
    }
}
