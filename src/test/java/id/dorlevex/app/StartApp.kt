package id.dorlevex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric, the app's host here, waits
 * until it is idle, prints the texts on screen and writes a screenshot to -Dshot.path. Not matched
 * by the test pattern, so `mvn test` skips it; `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // The backend stand-in (stubs/backend) on this machine, where the app's API setting points.
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The vault loads off the main thread: wait until the loading screen has gone.
        repeat(200) { if (rule.onAllNodes(hasText("Memuat catatanmu…")).fetchSemanticsNodes().isNotEmpty()) { rule.waitForIdle(); Thread.sleep(20) } }
        rule.waitForIdle()
        println("== DorleVex on screen ==")
        rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = '[" in it }
            .forEach { println(it.substringAfter("Text = '[").substringBeforeLast("]'")) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val shot = File(System.getProperty("shot.path") ?: "shot.png")
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $shot")
    }
}
