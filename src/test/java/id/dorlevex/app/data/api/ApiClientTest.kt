/*
 * Uses a local JDK HttpServer that answers 401 to every /v1/ call and a status chosen by the test
 * to the refresh path. When the refresh fails with 503, the 401 reaches the caller and the saved
 * session is kept. Once the refresh itself answers 401, the session store is cleared.
 */
package id.dorlevex.app.data.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import id.dorlevex.app.security.CryptoManager
import id.dorlevex.app.security.SessionStore
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    @Test
    fun onlyARefusedRefreshEndsTheSession() = runBlocking {
        // Every call answers 401; the refresh answers with the status set here.
        var refreshStatus = 503
        // Port 0 lets the system pick a free port, which is read back from server.address when
        // building the client.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/v1/auth/refresh") refreshStatus else 401, -1)
            exchange.close()
        }
        server.start()
        val sessions = SessionStore(ApplicationProvider.getApplicationContext(), CryptoManager())
        sessions.save("owner-1", "refresh-1", "access-1", "ayu", "ayu@example.com", true)
        val api = ApiClient(sessions, "http://127.0.0.1:${server.address.port}/v1")

        // The refresh answered 503, so the call ends in a Failure carrying the original 401 and
        // the session stays saved.
        assertEquals(401, (api.get("/vault") as ApiResult.Failure).status)
        assertNotNull(sessions.load())
        refreshStatus = 401
        api.get("/vault")
        assertNull(sessions.load())
        server.stop(0)
    }
}
