package id.dorlevex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import id.dorlevex.app.data.SyncScheduler
import id.dorlevex.app.domain.SyncTrigger
import id.dorlevex.app.ui.DorleVexRoot
import id.dorlevex.app.ui.DorleVexTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Compose-observable, so assigning a route recomposes the root; null means no pending link.
     */
    private val deepLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (!BuildConfig.DEBUG) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE) // blocks screenshots in release builds
        // The route is read only on first creation, so a recreated activity does not replay a link
        // it already handled.
        if (savedInstanceState == null) deepLink.value = routeFor(intent)
        setContent {
            DorleVexTheme {
                DorleVexRoot(
                    viewModel = viewModel,
                    deepLink = deepLink.value,
                    onDeepLinkHandled = { deepLink.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent may carry another deep link: update state, not just read onCreate's one.
        deepLink.value = routeFor(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.lockOnReturn()
        // App-resume sync trigger.
        val app = application as DorleVexApplication
        app.repository.state.value.cloud.ownerId
            ?.let { owner -> SyncScheduler.enqueue(this, owner, SyncTrigger.AppResume) }
    }

    // Deep-link routes: dorlevex://app/<route>
    private fun routeFor(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (data.scheme != "dorlevex" || data.host != "app") return null
        return when (data.path?.trim('/')) {
            "home" -> "home"
            "checkin" -> "checkin"
            "history" -> "history"
            "education" -> "education"
            "profile" -> "profile"
            else -> null
        }
    }

    override fun onStop() {
        super.onStop()
        // During rotation isChangingConfigurations is true, so recreating the activity does not
        // lock the app.
        if (!isChangingConfigurations) viewModel.lockIfConfigured()
    }
}
