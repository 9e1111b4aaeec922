/*
 * Launches the app once, outside a normal test run. main picks a free port, publishes it through
 * system properties, and runs Launch with JUnitCore. Launch's rule chain touches AppFixture.stub
 * before the compose rule starts MainActivity, then waits for the login text, prints every
 * semantics text and saves a PNG of the window. The process exits with 0 only when JUnit reports
 * success.
 */
package top.draravik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import top.draravik.app.testing.AppFixture

/**
 * The start command: the server stand-in on a free port of 127.0.0.1, the app pointed at it, and
 * MainActivity launched under Robolectric (the host), which prints the screen's texts and a PNG.
 */
object GoldAlertMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // The stand-in itself starts inside Robolectric's sandbox (AppFixture), on this port.
        val port = ServerSocket(0).use { it.localPort }
        // Both properties are set before runClasses, so they are already in place when Launch and
        // its sandbox start.
        System.setProperty("stub.port", "$port")
        System.setProperty("goldalert.server", "http://127.0.0.1:$port")
        println("server stand-in: http://127.0.0.1:$port")
        val r = JUnitCore.runClasses(Launch::class.java)
        // runClasses prints nothing by itself, so each failure's stack trace is written out here
        // before exiting.
        r.failures.forEach { println(it.trace) }
        System.exit(if (r.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Launch {
        val rule = createAndroidComposeRule<MainActivity>()

        @get:Rule
        val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ -> AppFixture.stub; base }).around(rule)

        @Test
        fun launch() {
            // Waits up to 10 s for the login button text, the sign that start-up finished without
            // a stored token; on timeout waitUntil throws and the run fails.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("登录 / 注册").fetchSemanticsNodes().isNotEmpty() }
            rule.waitForIdle()
            // Walks the unmerged semantics tree level by level: each step maps the current level
            // to all of its children, and ifEmpty turns an empty level into null, which ends the
            // sequence. For a root with children A and B, where A has child C, the texts come out
            // in the order root, A, B, C.
            val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                    .flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                    .toList()
            }
            println("screen texts: " + texts.joinToString(" | "))
            // rootView climbs from the compose view to the top of its window, so the picture
            // covers the whole window and not only the compose content.
            val view = (rule.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The drawing runs on the UI thread, and the NATIVE graphics mode set on the class
            // makes the Canvas produce real pixels.
            rule.runOnUiThread { view.draw(Canvas(bmp)) }
            // The path is relative to the working directory; mkdirs creates target/screenshots
            // when it is missing.
            val f = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${f.absolutePath}")
        }
    }
}
