package id.dorlevex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import id.dorlevex.app.domain.Profile
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallOpensOnTheOnboardingWelcome() {
        rule.awaitText("Mulai")
        rule.onNodeWithText("Gunakan akun cloud").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app = ApplicationProvider.getApplicationContext<DorleVexApplication>()

    /**
     * Order 0 runs before the activity rule at order 1, so MainActivity starts with a profile
     * saved, consent granted and onboarding complete, unlike the fresh start above.
     */
    @get:Rule(order = 0)
    val onboarded = object : ExternalResource() {
        // runBlocking makes the suspending repository calls finish inside before(), before the
        // activity is launched.
        override fun before() = runBlocking {
            app.repository.initialize()
            app.repository.updateOnboarding(Profile(nickname = "Ayu"), consentGranted = true, complete = true)
        }
    }

    /**
     * setClass aims the view intent straight at MainActivity, and the lambda hands the compose
     * rule the live activity taken from the scenario.
     */
    @get:Rule(order = 1)
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("dorlevex://app/history")).setClass(app, MainActivity::class.java)),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @Test
    fun deepLinkOpensItsRoute() {
        rule.awaitText("Belum ada catatan menstruasi.")
        rule.onNodeWithText("Tambah gejala").assertExists()
        // A recreated activity keeps the place the user went to, and the link does not fire again.
        rule.tap("Edukasi")
        rule.activityRule.scenario.recreate()
        rule.awaitText("Merawat diri saat haid")
    }
}
