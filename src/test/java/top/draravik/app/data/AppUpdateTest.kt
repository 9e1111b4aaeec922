/*
 * Checks the app-update flow against the shared StubServer: the repo's latest-version fetch,
 * hasUpdate, UpdateChecker's prompt and the changelog fetch. The first test expects the stub to
 * report this build's own version code, so no update is offered. The second writes a version.json
 * with a code one higher into a new directory and points the stub's downloadsDir there. It then
 * checks that the checker offers that version once, and returns null when given the fetch time of
 * that same answer.
 */
package top.draravik.app.data

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.draravik.app.BuildConfig
import top.draravik.app.GoldAlertApp
import top.draravik.app.data.update.UpdateChecker
import top.draravik.app.notify.endContainer
import top.draravik.app.testing.AppFixture

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app get() = ApplicationProvider.getApplicationContext<GoldAlertApp>()
    /**
     * Kept so tearDown can restore the stub's downloads directory, since AppFixture.stub is one
     * object shared by every test of the run.
     */
    private val shipped = AppFixture.stub.downloadsDir

    @After
    fun tearDown() {
        AppFixture.stub.downloadsDir = shipped
        app.endContainer()
    }

    @Test
    fun readsVersionAndChangelogFromServer() = runBlocking {
        val repo = app.container.appUpdateRepo
        val latest = repo.fetchLatest().getOrNull()!!
        assertEquals(BuildConfig.VERSION_CODE, latest.versionCode)
        assertFalse(repo.hasUpdate(latest))
        assertNull(UpdateChecker(repo).checkIfAvailable(0))
        assertTrue(repo.fetchChangelog().getOrNull()!!.isNotEmpty())
    }

    @Test
    fun newerVersionPromptsOncePerStart() = runBlocking {
        val dir = File("target/newer-downloads").apply { mkdirs() }
        File(dir, "version.json").writeText(
            """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"9.9.9","apkPath":"assets/downloads/x.apk","notes":"n"}""",
        )
        AppFixture.stub.downloadsDir = dir
        val checker = UpdateChecker(app.container.appUpdateRepo)
        val info = checker.checkIfAvailable(0)
        assertNotNull(info)
        assertTrue(app.container.appUpdateRepo.hasUpdate(info!!))
        assertTrue(info.fetchedAtEpochMillis > 0)
        assertNull(checker.checkIfAvailable(info.fetchedAtEpochMillis))
    }
}
