package id.dorlevex.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/**
 * Waits until [text] is on screen. The vault loads on Room's own thread and resumes on the main
 * looper, which waitForIdle runs; waitUntil alone does not, so this loops over both.
 */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        waitForIdle()
        if (onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()) return
        check(System.currentTimeMillis() < end) { "\"$text\" did not appear in\n" + onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) }
        Thread.sleep(20)
    }
}

