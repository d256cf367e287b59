/*
 * Drives MainActivity through the record-keeping jobs: onboarding; starting, checking in on,
 * finishing, reopening, correcting and deleting a period; symptom entries; and the history list.
 * Onboarding starts with no vault rule. Every other class seeds its vault through OnboardedVault
 * at order 0 before the Compose rule at order 1 opens the app. Steps go through on-screen labels,
 * and assertions read the repository's current state through the vault getter.
 */
package id.dorlevex.app.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.dorlevex.app.MainActivity
import id.dorlevex.app.OnboardedVault
import id.dorlevex.app.app
import id.dorlevex.app.awaitText
import id.dorlevex.app.domain.BleedingCheckin
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.TriAnswer
import id.dorlevex.app.tap
import id.dorlevex.app.today
import id.dorlevex.app.type
import id.dorlevex.app.ui.idDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private val vault get() = app.repository.state.value

@RunWith(RobolectricTestRunner::class)
class OnboardingJobTest {
    /**
     * There is no vault rule here, so the app starts without an onboarded vault and the whole
     * onboarding runs.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingSavesProfileAndConsent() {
        rule.tap("Mulai")
        rule.tap("Saya mengerti")
        rule.type("Nama panggilan (opsional)", "Ayu")
        rule.tap("13–15")
        rule.tap("Simpan & lanjut")
        rule.awaitText("Setuju dan lanjutkan")
        // onNode fails unless exactly one toggleable node matches, which here is the consent
        // toggle.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.tap("Setuju dan lanjutkan")
        rule.tap("Simpan di HP ini")
        rule.tap("Lanjut")
        rule.awaitText("Kamu ingin dipanggil apa?")
        rule.tap("Lanjut")
        rule.tap("Sudah pernah")
        rule.tap("Lanjut")
        // Sets a cycle length of 28 and a period length of 5; only the cycle length is asserted
        // below.
        rule.type("Jarak antarawal haid (hari)", "28")
        rule.type("Durasi haid (hari)", "5")
        rule.tap("Simpan dan lanjutkan")
        rule.tap("Masuk ke DorleVex")
        rule.awaitText("Halo, Ayu")
        assertTrue(vault.onboardingComplete && vault.consent.granted)
        assertEquals(listOf("Ayu", "13–15"), listOf(vault.profile.nickname, vault.profile.ageBand))
        assertEquals(Experience.YES, vault.profile.experience)
        assertEquals(28, vault.profile.cycleLength)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartPeriodJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAPeriodAndRefusesAFutureStart() {
        rule.tap("Mulai catat haid")
        rule.type("Tanggal (TTTT-BB-HH)", today().plusDays(1).toString())
        // The Sedang flow is chosen only in the refused attempt; the assertion below shows that
        // the choice survives the error and is saved as MEDIUM.
        rule.tap("Sedang")
        rule.tap("Mulai catatan")
        rule.awaitText("Tanggal mulai tidak boleh di masa depan.")
        assertTrue(vault.periods.isEmpty())

        rule.type("Tanggal (TTTT-BB-HH)", today().minusDays(1).toString())
        rule.type("Catatan", "kram ringan")
        rule.tap("Mulai catatan")
        rule.awaitText("Haid mulai dicatat.")
        val period = vault.periods.single()
        assertEquals(today().minusDays(1).toString(), period.start)
        // Starting a period also writes one check-in that carries the chosen flow and the note.
        assertEquals(FlowLevel.MEDIUM to "kram ringan", vault.checkins.single().let { it.flow to it.note })
    }
}

@RunWith(RobolectricTestRunner::class)
class CheckinJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault { startPeriod(today().minusDays(2), FlowLevel.LIGHT) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dailyCheckinRecordsFlowAnswersAndPain() {
        rule.tap("Pemeriksaan harian")
        rule.tap("Banyak")
        rule.awaitText("Ya")
        // Several answers read Ya; the first one belongs to the soaked-hourly question, asserted
        // as YES below.
        rule.onAllNodes(androidx.compose.ui.test.hasText("Ya")).onFirst().performScrollTo().performClick()
        rule.tap("7")
        rule.type("Catatan", "pusing sedikit")
        rule.tap("Simpan pemeriksaan")
        rule.awaitText("Pemeriksaan tersimpan.")
        val checkin = vault.checkins.single { it.date == today().toString() }
        assertEquals(FlowLevel.HEAVY, checkin.flow)
        assertEquals(TriAnswer.YES, checkin.soakedHourly)
        assertEquals(7, checkin.pain)
        assertEquals(2, vault.checkins.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class FinishPeriodJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault { startPeriod(today().minusDays(3), FlowLevel.MEDIUM) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun finishesTheActivePeriodOnItsEndDate() {
        rule.tap("Pemeriksaan harian")
        // Yesterday becomes the period's end, two days after its seeded start.
        rule.type("Hari terakhir keluar darah (TTTT-BB-HH)", today().minusDays(1).toString())
        rule.tap("Selesaikan haid")
        rule.awaitText("Haid selesai dicatat.")
        assertEquals(today().minusDays(1).toString(), vault.periods.single().end)
    }
}

/** A finished period 20–16 days ago with one check-in. */
private fun finishedPeriod() = OnboardedVault {
    // Each call builds a new rule, so every test using it gets its own vault. getOrThrow fails the
    // setup if the start is refused, and the id ties the check-in to this period.
    val id = startPeriod(today().minusDays(20), FlowLevel.MEDIUM).getOrThrow()
    saveCheckin(BleedingCheckin(periodId = id, date = today().minusDays(19).toString(), flow = FlowLevel.HEAVY, pain = 4))
    finishPeriod(id, today().minusDays(16))
}

@RunWith(RobolectricTestRunner::class)
class ReopenPeriodJobTest {
    @get:Rule(order = 0)
    val vaultRule = finishedPeriod()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun reopensAFinishedPeriodFromHistory() {
        rule.tap("Riwayat")
        rule.tap("Buka kembali")
        rule.awaitText("Catatan dibuka kembali.")
        assertNull(vault.periods.single().end)
    }
}

@RunWith(RobolectricTestRunner::class)
class CorrectPeriodJobTest {
    @get:Rule(order = 0)
    val vaultRule = finishedPeriod()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun correctsThePeriodDates() {
        rule.tap("Riwayat")
        rule.tap("Perbaiki tanggal")
        // Moves the start one day earlier; the end must stay at 16 days ago.
        rule.type("Tanggal mulai", today().minusDays(21).toString())
        rule.tap("Simpan tanggal")
        rule.awaitText("Tanggal diperbarui.")
        assertEquals(today().minusDays(21).toString(), vault.periods.single().start)
        assertEquals(today().minusDays(16).toString(), vault.periods.single().end)
    }
}

@RunWith(RobolectricTestRunner::class)
class DeletePeriodJobTest {
    @get:Rule(order = 0)
    val vaultRule = finishedPeriod()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun deletingLeavesATombstoneAndDropsItsCheckins() {
        rule.tap("Riwayat")
        // The first Hapus opens a confirm dialog whose button has the same label, which is tapped
        // next.
        rule.tap("Hapus")
        rule.awaitText("Hapus catatan ini?")
        rule.tap("Hapus")
        rule.awaitText("Catatan dihapus.")
        // Deletion keeps the period as a tombstone with deletedAt set, while its check-ins are
        // removed outright; the history then shows no periods.
        assertTrue(vault.periods.single().deletedAt != null)
        assertTrue(vault.checkins.isEmpty())
        rule.awaitText("Belum ada catatan menstruasi.")
    }
}

@RunWith(RobolectricTestRunner::class)
class SymptomJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault { saveSymptom(SymptomRecord(date = today().toString(), score = 2, note = "pagi")) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun savesReplacesOnTheSameDateAndDeletes() {
        rule.tap("Catat gejala")
        rule.tap("6")
        rule.tap("Kram")
        rule.tap("Simpan gejala")
        // The seeded symptom already holds today's date, so saving asks whether to replace it.
        rule.tap("Ganti")
        rule.awaitText("Gejala tersimpan.")
        // Still one record, so it was replaced rather than added.
        val symptom = vault.symptoms.single()
        assertEquals(6 to listOf("Kram"), symptom.score to symptom.tags)

        rule.tap("Riwayat")
        rule.awaitText("Nyeri 6/10 · Kram")
        rule.tap("Hapus")
        rule.awaitText("Gejala dihapus.")
        assertTrue(vault.symptoms.single().deletedAt != null)

        // The deleted record no longer holds its date: a new one is saved without "Ganti".
        rule.tap("Beranda")
        rule.tap("Catat gejala")
        rule.tap("3")
        rule.tap("Simpan gejala")
        rule.awaitText("Gejala tersimpan.")
        // Only the new score is listed, so the tombstone for this date is not kept beside the new
        // record.
        assertEquals(listOf(3), vault.symptoms.map { it.score })
    }
}

@RunWith(RobolectricTestRunner::class)
class HistoryJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault {
        val old = startPeriod(today().minusDays(40), FlowLevel.LIGHT).getOrThrow()
        finishPeriod(old, today().minusDays(36))
        startPeriod(today().minusDays(5), FlowLevel.HEAVY, "hari pertama")
        saveSymptom(SymptomRecord(date = today().minusDays(4).toString(), score = 3, tags = listOf("Lelah")))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsPeriodsNewestFirstWithCheckinsAndSymptoms() {
        rule.tap("Riwayat")
        // Check-in lines show the ISO date, while the period headers below use idDate.
        rule.awaitText("${today().minusDays(5)} · Banyak · hari pertama")
        // Compares vertical positions: the running period, started 5 days ago, must sit above the
        // one from 40 to 36 days ago.
        val running = rule.onNodeWithText("${idDate(today().minusDays(5))} – berjalan").fetchSemanticsNode().boundsInRoot.top
        val older = rule.onNodeWithText("${idDate(today().minusDays(40))} – ${idDate(today().minusDays(36))}").fetchSemanticsNode().boundsInRoot.top
        assertTrue(running < older)
        // Scrolls to the symptom line before checking that it shows.
        rule.onNodeWithText("Nyeri 3/10 · Lelah").performScrollTo().assertIsDisplayed()
    }
}
