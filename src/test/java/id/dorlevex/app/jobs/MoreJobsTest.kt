/*
 * Drives MainActivity through more user jobs: cycle prediction and the calendar, the Tanner
 * estimator, saved reading, profile editing and withdrawing consent. As in the other job tests, an
 * OnboardedVault rule at order 0 seeds records before the Compose rule at order 1 opens the app.
 * Assertions read the repository state through the vault getter.
 */
package id.dorlevex.app.jobs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import id.dorlevex.app.MainActivity
import id.dorlevex.app.OnboardedVault
import id.dorlevex.app.app
import id.dorlevex.app.awaitText
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.tap
import id.dorlevex.app.today
import id.dorlevex.app.type
import id.dorlevex.app.ui.idDate
import id.dorlevex.app.ui.shortDateRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private val vault get() = app.repository.state.value

@RunWith(RobolectricTestRunner::class)
class CalendarPredictionJobTest {
    // Four starts 28 days apart, the last six days ago: the next is due in 22 days, ±1.
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault {
        // Each period ends four days after its start, at 86, 58, 30 and 2 days ago, so none is
        // still running when the test starts. getOrThrow makes the setup fail if a start is
        // refused.
        listOf(90L, 62L, 34L, 6L).forEach { finishPeriod(startPeriod(today().minusDays(it), FlowLevel.MEDIUM).getOrThrow(), today().minusDays(it - 4)) }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeCalendarPredictionAndSummaryShowTheCycle() {
        rule.awaitText("Perkiraan haid berikutnya ${idDate(today().plusDays(22))}")
        rule.tap("Perkiraan siklus")
        // The window is the predicted day ±1, from 21 to 23 days ahead; the !! fails the test if
        // no range text comes back.
        rule.awaitText(shortDateRange(today().plusDays(21), today().plusDays(23))!!)
        // The back press returns to the home screen so the next card can be tapped.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Ringkasan bulanan")
        rule.awaitText("Haid di bulan ini")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Kalender")
        // Recording from a calendar date opens the start-period form.
        rule.tap("Catat untuk tanggal ini")
        rule.awaitText("Mulai haid")
    }
}

@RunWith(RobolectricTestRunner::class)
class TannerJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun estimatorSavesBothAreasAndShowsResultAndHistory() {
        rule.tap("Profil")
        rule.tap("Perkiraan Tanner")
        rule.tap("Mulai isi")
        // This breast answer and the hair answer below are expected to come out as stages 2 and 3.
        rule.tap("Mulai muncul tunas di bawah puting")
        rule.tap("Lanjutkan")
        rule.tap("Lebih gelap, kasar, dan mulai meluas")
        rule.tap("Tinjau jawaban")
        rule.tap("Simpan dan lihat perkiraan")
        rule.awaitText("Ringkasan dari jawabanmu")
        val record = vault.tannerRecords.single()
        assertEquals(2 to 3, record.breastStage to record.pubicHairStage)
        rule.tap("Lihat riwayat")
        // The history lists the saved pubic hair stage.
        rule.awaitText("Rambut pubis · Tahap 3")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Tinjau jawaban")
        rule.awaitText("Sudah sesuai dengan jawabanmu?")
    }
}

@RunWith(RobolectricTestRunner::class)
class EducationJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun articleSavedForOfflineReadingAppearsInTheOfflineList() {
        rule.tap("Edukasi")
        rule.tap("Merawat diri saat haid")
        rule.tap("Simpan untuk dibaca nanti")
        rule.awaitText("Tersimpan · Hapus dari simpanan")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Bacaan tersimpan")
        rule.awaitText("Tersimpan · Tersedia offline")
        rule.awaitText("Merawat diri saat haid")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Tips")
        // Saving this tip makes it appear in the saved list as "Isi tas siaga haid", not under the
        // title tapped here.
        rule.tap("Siapkan perlengkapan sebelum pergi")
        rule.awaitText("Celana dalam cadangan")
        rule.tap("Simpan")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Bacaan tersimpan")
        rule.awaitText("Isi tas siaga haid")
    }
}

@RunWith(RobolectricTestRunner::class)
class EditProfileJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun editedProfileIsSavedAndShown() {
        rule.tap("Profil")
        rule.tap("Edit identitas")
        rule.type("Nama panggilan", "Bunga")
        // Picks the age band chip by its label.
        rule.tap("16–18")
        rule.tap("Simpan perubahan")
        // The profile screen's own entry shows again, meaning the form closed after saving.
        rule.awaitText("Edit identitas")
        assertEquals("Bunga" to "16–18", vault.profile.nickname to vault.profile.ageBand)
    }
}

@RunWith(RobolectricTestRunner::class)
class ConsentWithdrawalJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withdrawnConsentStopsNewRecords() {
        rule.tap("Profil")
        rule.tap("Persetujuan pengguna")
        rule.tap("Tinjau pencabutan")
        rule.tap("Lanjutkan pencabutan")
        rule.tap("Cabut persetujuan")
        rule.awaitText("Pencatatan dibatasi")
        assertFalse(vault.consent.granted)
        // Two back presses leave the consent screens and return to the tab bar.
        repeat(2) { rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        rule.tap("Beranda")
        rule.tap("Mulai catat haid")
        rule.tap("Sedang")
        // Starting a period is refused with the consent message, and the check below shows that
        // nothing was stored.
        rule.tap("Mulai catatan")
        rule.awaitText("Persetujuan pencatatan belum aktif.")
        assertTrue(vault.periods.isEmpty())
    }
}

