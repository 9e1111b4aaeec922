package top.draravik.app.testing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider

/** Waits up to 5 s until a node whose text holds [text] is shown ([present]) or gone. */
fun ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitUntil(5_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
}

/** Clicks the first node whose text holds [text], once shown. */
fun ComposeTestRule.clickText(text: String) {
    waitFor(text)
    val node = onAllNodesWithText(text, substring = true)[0]
    // Profile entries lie below the default window, in a scrolling column.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** The text of the clipboard's first item. */
fun clip() = ApplicationProvider.getApplicationContext<Context>()
    .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
