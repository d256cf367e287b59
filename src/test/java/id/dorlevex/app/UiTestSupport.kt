package id.dorlevex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import id.dorlevex.app.data.CycleRepository
import id.dorlevex.app.domain.Profile
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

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

/** Taps the last node showing [text] (a confirmation's button comes after the row that opened it). */
fun ComposeTestRule.tap(text: String) {
    awaitText(text)
    onAllNodesWithText(text).onLast().scrolledTo().performClick()
    waitForIdle()
}

/** Scrolls the node into view when it sits in a scrolling page (a tab in the bottom bar does not). */
fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction = apply { runCatching { performScrollTo() } }

fun ComposeTestRule.type(label: String, value: String) {
    awaitText(label)
    onAllNodesWithText(label).onLast().scrolledTo().performTextReplacement(value)
}

val app: DorleVexApplication get() = ApplicationProvider.getApplicationContext()

/** Today as the repository reckons it: in the profile's default zone. */
fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Jakarta"))

/** Before the activity starts: onboarding done with consent, then [seed] writes records. */
class OnboardedVault(private val seed: suspend CycleRepository.() -> Unit = {}) : ExternalResource() {
    override fun before() = runBlocking {
        app.repository.initialize()
        app.repository.updateOnboarding(Profile(nickname = "Ayu"), consentGranted = true, complete = true)
        app.repository.seed()
    }
}
