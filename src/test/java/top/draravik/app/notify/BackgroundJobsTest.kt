/*
 * Runs the app's background alert paths against StubServer under Robolectric: the price watcher,
 * the wake alarm receiver, the boot receiver, the watchdog worker, the ongoing monitor
 * notification and support replies. Each test signs a member in by saving a token in the
 * container's tokenStore and changes the stub's state. It then polls with waitFor until posted
 * notifications, scheduled alarms, started services or the stub's alert list show the result.
 * setUp grants the notification permission and waits for the watcher to run; tearDown ends the
 * container scopes and clears the token, so the next test starts signed out.
 */
package top.draravik.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.testing.AppFixture
import top.draravik.app.util.MoneyFmt
import top.draravik.stub.AppAlert
import top.draravik.stub.Issue
import top.draravik.stub.Message
import top.draravik.stub.Rule
import top.draravik.stub.User
import top.draravik.stub.now

/** Issue 4's background jobs, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app: GoldAlertApp = ApplicationProvider.getApplicationContext()
    private val container get() = app.container
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val alarms = app.getSystemService(AlarmManager::class.java)!!

    private val stub get() = AppFixture.stub

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Reading the lazy property starts the shared StubServer if no earlier test has, before
        // the watcher is awaited.
        stub
        // The app's start has read the stored settings once the watcher runs; later saves win.
        waitFor("app start") { container.priceAlertWatcher.isRunning }
    }

    @After
    fun tearDown() = app.endContainer()

    /**
     * Polls [condition] every 100 ms, idling the main looper before each sleep so queued
     * main-thread work runs; once [timeoutMs] (15 s by default) has passed, check throws an
     * IllegalStateException naming [what].
     */
    private fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /** A member logged in on the stand-in; [prepare] runs before the app gets the token. */
    private fun signIn(email: String, prepare: (User) -> Unit = {}): User {
        val token = AppFixture.login(email)
        AppFixture.makeMember(email)
        val user = stub.users.values.first { it.email == email }
        prepare(user)
        // The token is saved only after prepare, so the rules, alerts or issues it adds to the
        // stub already exist when the app starts working as this user.
        runBlocking { container.tokenStore.saveToken(token) }
        return user
    }

    /**
     * Adds an alert for [user] to the stub's appAlerts under fresh ids; tests then expect the app
     * to pull it, post a notification titled [title], and leave no alert for the user behind,
     * which inboxEmpty checks.
     */
    private fun inbox(user: User, title: String) =
        AppAlert(stub.nextId(), user.id, stub.nextId(), title, "现价 800.00", "CZB-JCJ", now())
            .also { stub.appAlerts[it.id] = it }

    private fun inboxEmpty(user: User) = stub.appAlerts.values.none { it.userId == user.id }

    private fun titles() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun alarmSet() = shadowOf(alarms).scheduledAlarms.isNotEmpty()

    /** Signs in with one inbox alert and waits until the watcher has pulled it, so its next pull is 20 s away. */
    private fun signInAndSettle(): User {
        lateinit var user: User
        signIn("notify-settle@test.local") { user = it; inbox(it, "首条") }
        waitFor("first inbox pull") { inboxEmpty(user) && "首条" in titles() && alarmSet() }
        // Clears notifications, the alert alarm and the started-service record, so the caller's
        // checks see only what happens after this point.
        nm.cancelAll()
        AlertScheduler.cancel(app)
        shadowOf(app).clearStartedServices()
        return user
    }

    @Test
    fun priceCrossingNotifiesOnceThenStaysDisarmed() {
        // The feed also moves by itself, so the steps are wide.
        lateinit var rule: Rule
        val user = signIn("notify-price@test.local") {
            rule = Rule(stub.nextId(), it.id, "CZB-JCJ", "high", "price", null, 900.0, 20.0, 20.0, 0)
            stub.rules[rule.id] = rule
        }
        // Saved so the finally block can put the quote back for later tests on the shared stub.
        val before = stub.quotes.getValue("CZB-JCJ").last
        try {
            // 901.0 is above the high rule's 900.0 threshold, so this tick is a crossing.
            stub.tick(mapOf("CZB-JCJ" to 901.0))
            waitFor("alert") { "金价提醒 · 浙商银行" in titles() }
            // The server's copy of the same crossing is pulled and acknowledged.
            runBlocking { AlertDelivery.pullAndNotify(container, app) }
            assertTrue(inboxEmpty(user))
        } finally {
            // The rule is turned off before the price goes back, so the move back is not evaluated
            // against an active rule.
            rule.isActive = false
            stub.tick(mapOf("CZB-JCJ" to before))
        }
    }

    @Test
    fun wakeAlarmPullsNotifiesAcksAndReschedules() {
        val user = signInAndSettle()
        inbox(user, "闹钟提醒")
        app.sendBroadcast(Intent(AlertWakeReceiver.ACTION).setClass(app, AlertWakeReceiver::class.java))
        waitFor("wake delivery") { "闹钟提醒" in titles() && inboxEmpty(user) && alarmSet() }
    }

    @Test
    fun bootRestartsServiceAndAlarm() {
        signInAndSettle()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootCompletedReceiver::class.java))
        waitFor("boot restore") { alarmSet() && shadowOf(app).peekNextStartedService() != null }
        // nextStartedService takes the record that peekNextStartedService only looked at.
        assertEquals(PriceAlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun watchdogIsEnqueuedAtStartAndRestoresWhenRun() {
        // Only the app's start can have enqueued this unique work, since no sign-in has happened
        // yet.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("price_alert_watchdog").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
        val user = signInAndSettle()
        inbox(user, "看门狗")
        val worker = TestListenableWorkerBuilder.from(app, MonitorWatchdogWorker::class.java).build()
        // doWork is called directly, so the worker's restore runs here without WorkManager
        // scheduling it.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue("看门狗" in titles() && alarmSet())
        assertEquals(PriceAlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun ongoingNotificationShowsChosenBankPriceAndFollowsSwitch() {
        // Stored before sign-in, which makes the watcher reload the settings.
        runBlocking {
            container.tokenStore.saveMonitorBank("ICBC-JCJ")
            container.tokenStore.saveMonitorLivePrice(true)
        }
        signIn("notify-monitor@test.local")
        val before = stub.quotes.getValue("ICBC-JCJ").last
        // Robolectric creates and starts the service on this thread; it stays alive until destroy
        // in the finally block.
        val service = Robolectric.buildService(PriceAlertService::class.java).create().startCommand(0, 1)
        try {
            // Set apart from the other banks; the feed moves it a little from there.
            stub.tick(mapOf("ICBC-JCJ" to 777.77))
            waitFor("live price") {
                val text = shadowOf(nm).getNotification(AlertNotificationHelper.MONITOR_NOTIFICATION_ID)
                    ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
                // Only the prefix is matched, since the feed drifts away from 777.77 between
                // ticks.
                text.startsWith("工商银行 现价 77")
            }
            shadowOf(app).clearStartedServices()
            // Turning the ongoing setting off must stop the service started above; the started
            // list was emptied first so only the stop is looked for.
            runBlocking { container.tokenStore.saveMonitorOngoing(false) }
            waitFor("service stop") {
                shadowOf(app).nextStoppedService?.component?.className == PriceAlertService::class.java.name
            }
        } finally {
            // Destroys the service and writes back the quote and monitor settings, so later tests
            // on the shared stub and DataStore see these values.
            service.destroy()
            stub.tick(mapOf("ICBC-JCJ" to before))
            runBlocking {
                container.tokenStore.saveMonitorOngoing(true)
                container.tokenStore.saveMonitorLivePrice(false)
            }
        }
    }

    @Test
    fun newSupportReplyRaisesNotification() {
        container.supportIsAdmin = false
        signIn("notify-support@test.local") { user ->
            val issue = Issue(stub.nextId(), user.id, user.email, "问题", emptyList())
            issue.messages += Message(stub.nextId(), issue.id, "user", user.id, "问题")
            // An admin message after the user's own gives the user a reply to be notified of.
            issue.messages += Message(stub.nextId(), issue.id, "admin", "0", "已处理")
            stub.issues[issue.id] = issue
        }
        waitFor("support notification") { "客服回复" in titles() }
        // An admin sees the user's unread message on the admin side.
        container.supportIsAdmin = true
        // Saving the admin's token switches the signed-in user with no sign-out in between.
        signIn("admin@test.local")
        waitFor("admin notification") { "客服后台" in titles() }
    }
}
