/*
 * Checks without any UI how MembershipViewModel's order polling ends. Each test builds a view
 * model from the app container's repos, creates an order and waits for payingOrder to be set. It
 * then changes the stub's order to paid, expired or cancelled. settle moves the main looper clock
 * and sleeps between rounds until a condition holds. endsWith then waits for payingOrder to clear
 * and compares the view model's toast.
 */
package top.draravik.app.ui.membership

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.repo.RechargeRepo
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn

/** The order poll's ends against the stand-in (the time limit is OrderTimeoutTest's). */
@RunWith(RobolectricTestRunner::class)
class OrderPollingTest {
    /**
     * SignIn is the only rule here; no compose rule or activity is involved.
     */
    @get:Rule val signIn = SignIn("poll@test.local")

    private val container get() = ApplicationProvider.getApplicationContext<GoldAlertApp>().container

    /** Moves the looper clock by [step] per round until [done]; requests finish on IO threads. */
    private fun settle(step: Duration = Duration.ZERO, done: () -> Boolean) {
        // 400 rounds with a 10 ms sleep give about 4 seconds of real time, plus whatever looper
        // time the step adds, before the AssertionError.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /** A view model with an order being paid; returns it with the order id. */
    private fun paying(): Pair<MembershipViewModel, String> {
        val vm = MembershipViewModel(container.rechargeRepo, container.subscriptionRepo, container.authRepo)
        vm.createOrder(RechargeRepo.FALLBACK_PLANS[0], "alipay")
        // With the default zero step, idleFor only runs tasks already due on the looper and does
        // not move its clock.
        settle { vm.payingOrder.value != null }
        return vm to vm.payingOrder.value!!.order.id
    }

    private fun MembershipViewModel.endsWith(toast: String) {
        // Steps of 3 seconds let delayed work on the main looper run; payingOrder turning null
        // marks the end of polling.
        settle(Duration.ofSeconds(3)) { payingOrder.value == null }
        assertEquals(toast, this.toast.value)
    }

    @Test
    fun paidOpensMembership() {
        val (vm, id) = paying()
        AppFixture.stub.orders[id]!!.status = "paid"
        // The user is also made a member on the stub, and the test then waits for memberActive to
        // turn true.
        AppFixture.makeMember("poll@test.local")
        vm.endsWith("支付成功，会员已开通")
        settle { vm.memberActive.value }
    }

    @Test
    fun expiredOrderEnds() {
        val (vm, id) = paying()
        // Sets expireAt 1 ms before now, then expects the 订单已过期 toast.
        AppFixture.stub.orders[id]!!.expireAt = System.currentTimeMillis() - 1
        vm.endsWith("订单已过期")
    }

    @Test
    fun cancelledOrderEnds() {
        val (vm, id) = paying()
        vm.deleteOrder(id)
        // Waits until the view model's order list shows the cancelled status before checking how
        // the poll ends.
        settle { vm.orders.value.any { it.id == id && it.status == "cancelled" } }
        vm.endsWith("订单已取消")
    }
}
