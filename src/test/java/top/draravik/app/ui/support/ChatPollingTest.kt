/*
 * Checks that `SupportChatViewModel` polls for messages after the last one it holds and appends
 * them in order. The test builds the view model directly on the app's support repository, with no
 * screen. A helper drives Robolectric's main looper clock until a condition holds. A reply put
 * straight into the stub must then show up after the earlier messages.
 */
package top.draravik.app.ui.support

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.model.ApiResult
import top.draravik.app.testing.AppFixture
import top.draravik.app.testing.SignIn
import top.draravik.stub.Message

@RunWith(RobolectricTestRunner::class)
class ChatPollingTest {
    @get:Rule val signIn = SignIn("chatpoll@test.local")

    /**
     * Each round advances the looper clock by `step` and runs what has come due, then checks
     * `done`. Between rounds it sleeps 25 ms of real time so work on other threads can finish. It
     * fails after 200 rounds. With a 3 s step, that is 600 s of looper time.
     */
    private fun settle(step: Duration = Duration.ZERO, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /** A poll asks for what follows the last message held (after_id) and appends it to the list. */
    @Test
    fun pollAppendsNewRepliesAfterLastId() {
        val repo = ApplicationProvider.getApplicationContext<GoldAlertApp>().container.supportRepo
        // The cast fails with an exception if creating the session does not return `Success`.
        val id = (runBlocking { repo.createSession("第一条") } as ApiResult.Success).data.issue_id!!
        val vm = SupportChatViewModel(repo, id, isAdmin = false)
        settle { vm.messages.value.size == 1 }
        vm.send("第二条")
        settle { vm.messages.value.size == 2 }
        val stub = AppFixture.stub
        // Writing the reply straight into the stub skips the app, so only a poll can bring it into
        // the view model.
        stub.issues[id]!!.messages += Message(stub.nextId(), id, "admin", "admin", "客服回复")
        // The 3 s steps let each scheduled poll come due within a round.
        settle(Duration.ofSeconds(3)) { vm.messages.value.size == 3 }
        assertEquals(listOf("第一条", "第二条", "客服回复"), vm.messages.value.map { it.content })
    }
}
