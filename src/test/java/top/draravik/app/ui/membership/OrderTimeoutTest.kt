package top.draravik.app.ui.membership

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.model.CreateOrderResp
import top.draravik.app.data.model.OrderStatusResp
import top.draravik.app.data.model.PayInfo
import top.draravik.app.data.model.RechargeOrder
import top.draravik.app.data.repo.AuthRepo
import top.draravik.app.data.repo.RechargeRepo
import top.draravik.app.data.repo.SubscriptionRepo
import top.draravik.app.ui.alerts.fakeApi
import top.draravik.app.ui.alerts.waitFor

/**
 * The view model is instrumented so that its System.currentTimeMillis follows the looper clock,
 * which lets the 15-minute limit pass. That needs a sandbox of its own, where the stand-in (bound
 * once per JVM) cannot start, so an order that stays pending comes from a fake API.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["top.draravik.app.ui.membership.MembershipViewModel"])
class OrderTimeoutTest {
    @Test
    fun pendingOrderTimesOutAfterFifteenMinutes() {
        val pending = RechargeOrder(id = "GA1", status = "pending")
        val api = fakeApi { name, _ ->
            when (name) {
                "createOrder" -> CreateOrderResp(pending, PayInfo(qr = "stub-pay:GA1"))
                "orderStatus" -> OrderStatusResp(pending)
                else -> null
            }
        }
        val tokens = ApplicationProvider.getApplicationContext<GoldAlertApp>().container.tokenStore
        val vm = MembershipViewModel(RechargeRepo(api), SubscriptionRepo(api), AuthRepo(api, tokens))
        vm.createOrder(RechargeRepo.FALLBACK_PLANS[0], "alipay")
        waitFor { vm.payingOrder.value != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); vm.payingOrder.value == null }
        assertEquals("查询超时，请稍后在充值记录中确认结果", vm.toast.value)
    }
}
