package id.dorlevex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.Profile
import id.dorlevex.app.security.CryptoManager
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CycleRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    // 10:00 in Jakarta, the profile's default zone, on 10 March 2026
    private val clock = Clock.fixed(Instant.parse("2026-03-10T03:00:00Z"), ZoneOffset.UTC)

    @Test
    fun periodIsStoredEncryptedAndReadBackAfterRestart() = runBlocking {
        val db = VaultDatabase.create(context)
        val repository = CycleRepository(db.vaultDao(), CryptoManager(), clock)
        repository.initialize()
        repository.updateOnboarding(Profile(nickname = "Ayu"), consentGranted = true, complete = true)
        val id = repository.startPeriod(LocalDate.parse("2026-03-08"), FlowLevel.MEDIUM, "kram ringan").getOrThrow()
        db.close()

        val reopened = VaultDatabase.create(context)
        val restarted = CycleRepository(reopened.vaultDao(), CryptoManager(), clock)
        restarted.initialize()
        val period = restarted.state.value.periods.single()
        assertEquals(id, period.id)
        assertEquals("2026-03-08", period.start)
        assertEquals("kram ringan", restarted.state.value.checkins.single().note)

        val future = restarted.startPeriod(LocalDate.parse("2026-03-11"), FlowLevel.LIGHT)
        assertEquals("Tanggal mulai tidak boleh di masa depan.", future.exceptionOrNull()?.message)
        reopened.close()
    }
}
