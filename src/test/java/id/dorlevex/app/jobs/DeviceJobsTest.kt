/*
 * Drives MainActivity under Robolectric through the device-side jobs: PIN lock and recovery, the
 * daily reminder, export, import and wiping records. In each class the OnboardedVault rule at
 * order 0 prepares and seeds the vault before the Compose rule at order 1 launches the activity.
 * Steps tap visible labels. The assertions then read the repository's current state through the
 * vault getter, and the system services through Robolectric shadows, while pick answers the
 * document picker.
 */
package id.dorlevex.app.jobs

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import id.dorlevex.app.MainActivity
import id.dorlevex.app.OnboardedVault
import id.dorlevex.app.app
import id.dorlevex.app.awaitText
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.platform.ExportManager
import id.dorlevex.app.platform.ReminderReceiver
import id.dorlevex.app.platform.ReminderScheduler
import id.dorlevex.app.platform.RescheduleReceiver
import id.dorlevex.app.tap
import id.dorlevex.app.today
import id.dorlevex.app.type
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use reads the repository state as it is at that moment, after the UI steps
 * before it, rather than once when the file loads.
 */
private val vault get() = app.repository.state.value

/** Answers the system document picker that the screen just opened with [file]. */
private fun MainActivity.pick(file: File) {
    // Takes the pending start-for-result request; if the screen opened no picker, the test fails
    // here with this message instead of later over a missing file.
    val request = checkNotNull(shadowOf(this).nextStartedActivityForResult) { "no picker was opened" }
    val uri = Uri.fromFile(file)
    // Only a create-document request gets an output stream registered for the uri, so what the app
    // writes through its content resolver lands in the file the test reads back; an open request
    // gets the uri alone.
    if (request.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(contentResolver).registerOutputStream(uri, file.outputStream())
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Taps each character as its own key label, e.g. "246810" taps 2, 4, 6, 8, 1 and 0 in that order.
 */
private fun pinDigits(rule: androidx.compose.ui.test.junit4.ComposeTestRule, pin: String) = pin.forEach { rule.tap(it.toString()) }

@RunWith(RobolectricTestRunner::class)
class PinJobTest {
    /**
     * Order 0 wraps order 1, so the vault is ready before the activity launches and the first
     * screen already sees it.
     */
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pinIsSetLocksOnReturnAndUnlocksOnlyWithIt() {
        rule.tap("Profil")
        rule.tap("Kunci aplikasi")
        rule.awaitText("Gunakan PIN aplikasi")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        pinDigits(rule, "246810")
        rule.tap("Lanjutkan")
        pinDigits(rule, "246810")
        rule.tap("Simpan PIN")
        rule.awaitText("PIN tersimpan.")
        assertTrue(app.pinManager.enabled)

        // Going to CREATED and back to RESUMED takes the activity through stop and start, as
        // leaving the app and returning would, and that must bring up the lock screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.awaitText("Masukkan PIN")
        pinDigits(rule, "135790")
        // One wrong PIN leaves four tries; PinManagerTest shows a fifth failure starting a
        // cooldown.
        rule.awaitText("PIN salah. 4 percobaan sebelum jeda.")
        pinDigits(rule, "246810")
        rule.awaitText("Profil")

        // Turning the lock off asks for the PIN; a wrong one keeps the dialog open.
        rule.tap("Profil")
        rule.tap("Kunci aplikasi")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.type("PIN saat ini", "135790")
        rule.tap("Matikan")
        rule.awaitText("PIN tidak sesuai atau sedang dibatasi. Coba lagi nanti.")
        rule.type("PIN saat ini", "246810")
        rule.tap("Matikan")
        rule.awaitText("Kunci PIN dinonaktifkan.")
        assertFalse(app.pinManager.enabled)
    }
}

@RunWith(RobolectricTestRunner::class)
class PinRecoveryJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault {
        startPeriod(today().minusDays(2), FlowLevel.LIGHT)
        app.pinManager.setPin("112233")
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun forgottenPinIsResetAndRecordsStay() {
        rule.tap("Lupa PIN?")
        rule.awaitText("Setel ulang PIN")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.tap("Setel ulang PIN")
        rule.awaitText("PIN dihapus. Catatan di perangkat tetap ada.")
        rule.awaitText("Pemeriksaan harian")
        assertFalse(app.pinManager.enabled)
        assertEquals(1, vault.periods.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class ReminderJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun dailyReminderIsArmedPostsTheCheckinLinkAndReArmsAfterBoot() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        rule.tap("Profil")
        rule.tap("Pengingat")
        rule.awaitText("Aktifkan pengingat harian")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        // Out of range in both hour and minute, so the save is refused and nothing is scheduled.
        rule.type("Jam (JJ:MM)", "25:70")
        rule.tap("Simpan pengingat")
        rule.awaitText("Jam tidak valid. Gunakan JJ:MM.")
        rule.type("Jam (JJ:MM)", "20:00")
        rule.tap("Simpan pengingat")
        rule.awaitText("Profil")
        assertEquals(1, alarms.scheduledAlarms.size)
        rule.activityRule.scenario.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single()) }

        // Granted by hand, since the request checked above was never answered, before the receiver
        // is called directly as the firing alarm would call it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderReceiver().onReceive(app, Intent("id.dorlevex.app.REMINDER"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's content intent must carry the check-in deep link.
        assertEquals(Uri.parse("dorlevex://app/checkin"), shadowOf(notification.contentIntent).savedIntent.data)

        // Cancelling first empties the alarm list, so the count after the boot broadcast shows
        // that the receiver armed the alarm again.
        ReminderScheduler.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        RescheduleReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault {
        // The note starts with "=", which the CSV check expects prefixed with an apostrophe so a
        // spreadsheet reads it as text, not a formula.
        startPeriod(today().minusDays(2), FlowLevel.HEAVY, "=catatan")
        // Saved, then deleted at once: the CSV must hold no trace of this note.
        SymptomRecord(date = today().toString(), note = "dihapus").also { saveSymptom(it); deleteSymptom(it.id) }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun exportsJsonCsvAndPdfToPickedFiles() {
        val dir = app.cacheDir
        rule.tap("Profil")
        rule.tap("Kelola data")
        // Each button opens a create-document picker that is answered with a cache file. Waiting
        // for the saved message before the next button keeps the three apart, and the resulting
        // list stays in the order JSON, CSV, PDF.
        val files = listOf("Ekspor JSON" to "out.json", "Ekspor CSV" to "out.csv", "Ekspor PDF" to "out.pdf").map { (button, name) ->
            rule.tap(button)
            rule.activityRule.scenario.onActivity { it.pick(File(dir, name)) }
            rule.awaitText("Ekspor tersimpan.")
            File(dir, name)
        }
        val json = Json { ignoreUnknownKeys = true }.decodeFromString(VaultState.serializer(), files[0].readText())
        assertEquals(vault.periods, json.periods)
        val csv = files[1].readText().lines()
        assertTrue(csv.any { it.startsWith("\"menstruasi\",\"${today().minusDays(2)}\"") })
        assertTrue(csv.any { it.contains("\"'=catatan\"") })
        assertFalse(csv.any { it.contains("dihapus") })
        // ISO-8859-1 maps every byte to one character, so the binary PDF can be searched as text.
        val pdf = files[2].readBytes().toString(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The lookahead skips the "/Type /Pages" tree node so only page objects count; the small
        // vault is expected on one page.
        assertEquals(1, Regex("/Type /Page(?!s)").findAll(pdf).count())
    }
}

@RunWith(RobolectricTestRunner::class)
class ImportJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun importPreviewThenConfirmAddsTheRecords() {
        val other = VaultState(periods = listOf(id.dorlevex.app.domain.PeriodRecord(start = today().minusDays(30).toString(), end = today().minusDays(26).toString())))
        // Written by the app's own exporter, so the import reads exactly the export format.
        val file = File(app.cacheDir, "in.json").apply { writeBytes(ExportManager.json(other)) }
        rule.tap("Profil")
        rule.tap("Kelola data")
        rule.tap("Pilih file JSON")
        rule.activityRule.scenario.onActivity { it.pick(file) }
        rule.awaitText("1 menstruasi, 0 pemeriksaan, 0 gejala, 0 Tanner ditambahkan")
        rule.tap("Impor sekarang")
        rule.awaitText("Impor selesai: 1 catatan ditambahkan, 0 duplikat dilewati.")
        // The imported period keeps the id it had in the file.
        assertEquals(other.periods.single().id, vault.periods.single().id)
    }
}

@RunWith(RobolectricTestRunner::class)
class WipeJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault { startPeriod(today().minusDays(1), FlowLevel.LIGHT) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun wipeRemovesHealthRecordsAfterConfirming() {
        rule.tap("Profil")
        rule.tap("Kelola data")
        rule.tap("Hapus catatan kesehatan")
        rule.tap("Hapus semua")
        rule.awaitText("Catatan kesehatan di perangkat sudah dihapus.")
        // Periods and check-ins are gone while the nickname stays, so the wipe reaches only health
        // records.
        assertTrue(vault.periods.isEmpty() && vault.checkins.isEmpty())
        assertEquals("Ayu", vault.profile.nickname)
    }
}
