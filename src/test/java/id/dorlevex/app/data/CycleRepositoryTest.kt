/*
 * Checks CycleRepository against a real Room vault and CryptoManager, with a clock fixed at one
 * instant so every date rule sees the same today. Each test builds a repository, initializes it
 * and completes onboarding with consent before writing. Writes return a Result, and each refusal
 * is matched by its exact message. Results are read back from the repository's state flow. The
 * tests cover records surviving a reopened database, the date and value rules for check-ins,
 * period ends and symptoms, and writes that run alongside a correction or an import.
 */
package id.dorlevex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import id.dorlevex.app.domain.BleedingCheckin
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.Profile
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.security.CryptoManager
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.async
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

    /**
     * Each call opens the database again and runs initialize before updateOnboarding, the same
     * order the first test spells out, so the repository is ready for writes.
     */
    private suspend fun onboardedRepository() = CycleRepository(VaultDatabase.create(context).vaultDao(), CryptoManager(), clock).apply {
        initialize()
        updateOnboarding(Profile(), consentGranted = true, complete = true)
    }

    @Test
    fun periodIsStoredEncryptedAndReadBackAfterRestart() = runBlocking {
        val db = VaultDatabase.create(context)
        val repository = CycleRepository(db.vaultDao(), CryptoManager(), clock)
        repository.initialize()
        repository.updateOnboarding(Profile(nickname = "Ayu"), consentGranted = true, complete = true)
        // The note passed with the start comes back below as the single check-in's note, so
        // starting a period with a note also stores one check-in.
        val id = repository.startPeriod(LocalDate.parse("2026-03-08"), FlowLevel.MEDIUM, "kram ringan").getOrThrow()
        // Closing the database and building a new database, CryptoManager and repository acts as a
        // restart: what is read next must come from storage, not from the first repository's
        // memory.
        db.close()

        val reopened = VaultDatabase.create(context)
        val restarted = CycleRepository(reopened.vaultDao(), CryptoManager(), clock)
        restarted.initialize()
        val period = restarted.state.value.periods.single()
        assertEquals(id, period.id)
        assertEquals("2026-03-08", period.start)
        assertEquals("kram ringan", restarted.state.value.checkins.single().note)

        // One day after the fixed today, so the start is refused through the Result rather than by
        // a thrown exception.
        val future = restarted.startPeriod(LocalDate.parse("2026-03-11"), FlowLevel.LIGHT)
        assertEquals("Tanggal mulai tidak boleh di masa depan.", future.exceptionOrNull()?.message)
        reopened.close()
    }

    @Test
    fun checkinsSymptomsAndEndDatesKeepTheirRules() = runBlocking {
        val repository = onboardedRepository()
        val id = repository.startPeriod(LocalDate.parse("2026-03-05"), FlowLevel.LIGHT).getOrThrow()
        // A HEAVY check-in for the period, with pain only when a test gives it.
        fun checkin(date: String, pain: Int? = null) = BleedingCheckin(periodId = id, date = date, flow = FlowLevel.HEAVY, pain = pain)

        // The period starts 2026-03-05 and today is 2026-03-10: the day before the start and the
        // day after today both fall outside and share one message.
        assertEquals("Tanggal pemeriksaan di luar rentang yang diizinkan.", repository.saveCheckin(checkin("2026-03-04")).exceptionOrNull()?.message)
        assertEquals("Tanggal pemeriksaan di luar rentang yang diizinkan.", repository.saveCheckin(checkin("2026-03-11")).exceptionOrNull()?.message)
        // 11 is one past the top of the allowed 0–10 pain range.
        assertEquals("Nilai nyeri harus 0–10.", repository.saveCheckin(checkin("2026-03-07", pain = 11)).exceptionOrNull()?.message)
        repository.saveCheckin(checkin("2026-03-08")).getOrThrow()
        // The stored HEAVY check-in on 2026-03-08 still records bleeding, so an end one day
        // earlier is refused.
        assertEquals("Tanggal akhir mendahului pemeriksaan yang masih mencatat darah.", repository.finishPeriod(id, LocalDate.parse("2026-03-07")).exceptionOrNull()?.message)
        // An end on the same day as that check-in passes, so only an end strictly before it is
        // refused.
        repository.finishPeriod(id, LocalDate.parse("2026-03-08")).getOrThrow()
        repository.reopenPeriod(id).getOrThrow()
        // Reopening makes the period active again, so a new start is refused even though
        // 2026-03-09 comes after the former end.
        assertEquals("Masih ada menstruasi aktif. Buka pemeriksaan harian.", repository.startPeriod(LocalDate.parse("2026-03-09"), FlowLevel.LIGHT).exceptionOrNull()?.message)

        repository.saveSymptom(SymptomRecord(date = "2026-03-06", score = 3)).getOrThrow()
        // A second symptom on a date that already has one is refused unless allowReplace is
        // passed.
        assertEquals("Tanggal ini sudah memiliki catatan. Tinjau sebelum mengganti.", repository.saveSymptom(SymptomRecord(date = "2026-03-06", score = 5)).exceptionOrNull()?.message)
        repository.saveSymptom(SymptomRecord(date = "2026-03-06", score = 5), allowReplace = true).getOrThrow()
        // The replacement overwrites the earlier record instead of adding one, so only score 5
        // remains.
        assertEquals(listOf(5), repository.state.value.symptoms.map { it.score })
    }

    @Test
    fun aCorrectionAndAnImportKeepWritesThatCommitWhileTheyWait() = runBlocking {
        val repository = onboardedRepository()
        val id = repository.startPeriod(LocalDate.parse("2026-03-05"), FlowLevel.LIGHT).getOrThrow()
        // The check-in holds the lock while it is stored; the correction is read meanwhile.
        val checkin = async { repository.saveCheckin(BleedingCheckin(periodId = id, date = "2026-03-06", flow = FlowLevel.MEDIUM)) }
        // Both coroutines share runBlocking's single thread and interleave only at suspension
        // points. The correction moves the start back a day with no end and must keep the check-in
        // that commits while it waits.
        val correction = async { repository.correctPeriod(id, LocalDate.parse("2026-03-04"), null) }
        checkin.await().getOrThrow(); correction.await().getOrThrow()
        assertEquals("2026-03-04", repository.state.value.periods.single().start)
        assertEquals(FlowLevel.MEDIUM, repository.state.value.checkins.single { it.date == "2026-03-06" }.flow)

        val symptom = async { repository.saveSymptom(SymptomRecord(date = "2026-03-07", score = 4)) }
        // The import adds a February period that does not overlap the March one. Afterwards there
        // are two periods, and the symptom saved alongside it is still there.
        val import = async { repository.applyImport(VaultState(periods = listOf(PeriodRecord(start = "2026-02-01", end = "2026-02-04")))) }
        symptom.await().getOrThrow(); import.await().getOrThrow()
        assertEquals(2, repository.state.value.periods.size)
        assertEquals(listOf(4), repository.state.value.symptoms.map { it.score })
    }
}
