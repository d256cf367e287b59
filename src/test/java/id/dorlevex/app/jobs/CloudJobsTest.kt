/*
 * Runs whole account and cloud journeys in the UI under Robolectric. Most classes start the
 * Backend rule first, then OnboardedVault, then launch MainActivity, so the server and an
 * onboarded vault are ready before the activity opens. Each test drives the Compose screens with
 * tap, type and awaitText. It then checks the session store, the repository or the backend
 * directly. Email codes are taken from backend.stub. backend.post fails when the server refuses a
 * request, which lets one call both send a request and prove that it succeeds.
 */
package id.dorlevex.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import id.dorlevex.app.Backend
import id.dorlevex.app.MainActivity
import id.dorlevex.app.OnboardedVault
import id.dorlevex.app.app
import id.dorlevex.app.awaitText
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.SyncContract
import id.dorlevex.app.domain.SyncStatus
import id.dorlevex.app.domain.SyncWorkPolicy
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.newOperationId
import id.dorlevex.app.scrolledTo
import id.dorlevex.app.tap
import id.dorlevex.app.text
import id.dorlevex.app.today
import id.dorlevex.app.type
import id.dorlevex.app.ui.idDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host reports a validated connection to the trackers waiting for one, as a phone does online. */
private fun networkIsAvailable() {
    // Builds Wi-Fi capabilities with internet and validation, and stores them for the network on
    // the shadowed ConnectivityManager.
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    val network = ShadowNetwork.newInstance(1)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    connectivity.setNetworkCapabilities(network, capabilities)
    // Every callback already registered is called directly, so listeners waiting on a connection
    // hear about the change.
    connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
}

/**
 * Goes from the Profile tab through account and security to the sign-in screen. Each tap first
 * waits for its text.
 */
private fun openAccount(rule: androidx.compose.ui.test.junit4.ComposeTestRule) {
    rule.tap("Profil")
    rule.tap("Akun dan keamanan")
    rule.tap("Masuk atau buat akun")
}

/** Fills the registration steps for [ageGroup] up to the email code. */
private fun register(rule: androidx.compose.ui.test.junit4.ComposeTestRule, ageGroup: String, name: String, username: String, email: String) {
    openAccount(rule)
    rule.tap("Belum punya akun? Daftar")
    // The age group picked here decides which path follows. The under-13 test reaches a guardian
    // step that the adult path never shows.
    rule.tap(ageGroup)
    rule.tap("Lanjutkan")
    rule.type("Nama panggilan", name)
    rule.type("Username", username)
    rule.type("Email", email)
    rule.tap("Lanjutkan")
    rule.type("Password", "pelangi-senja-42")
    rule.type("Konfirmasi password", "pelangi-senja-42")
    // Ticks the first toggleable node on the page, scrolled into view, before creating the
    // account.
    rule.onAllNodes(isToggleable()).onFirst().scrolledTo().performClick()
    rule.tap("Buat akun")
}

@RunWith(RobolectricTestRunner::class)
class RegisterJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun adultRegistersVerifiesTheEmailCodeAndGetsASession() {
        // Registers as an adult. Success is shown by the new username's handle on screen and by a
        // stored session.
        register(rule, "18 tahun ke atas", "Ayu", "ayu.dv", "ayu@example.com")
        rule.awaitText("Kode 6 digit")
        // The code is whatever the stub last sent to that email. The !! fails the test if none was
        // sent.
        rule.type("Kode 6 digit", backend.stub.lastCodeFor("ayu@example.com")!!)
        rule.awaitText("@ayu.dv")
        assertTrue(app.sessionStore.isSignedIn())
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun wrongPasswordIsRefusedThenTheEmailSignsIn() {
        // The account is created directly on the server, so only the sign-in screen is exercised.
        backend.account("bunga", "bunga@example.com", "pelangi-senja-42")
        openAccount(rule)
        rule.type("Username atau email", "bunga@example.com")
        rule.type("Password", "salah-sekali-99")
        rule.tap("Masuk")
        rule.awaitText("Username/email atau password salah.")
        assertFalse(app.sessionStore.isSignedIn())
        // performTextReplacement swaps the wrong password for the right one without clearing the
        // field first.
        rule.type("Password", "pelangi-senja-42")
        rule.tap("Masuk")
        rule.awaitText("@bunga")
        // The user signed in with the email, but the session stores the account's username.
        assertEquals("bunga", app.sessionStore.load()!!.username)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun recoveryCodeLetsANewPasswordSignIn() {
        backend.account("citra", "citra@example.com", "pelangi-senja-42")
        openAccount(rule)
        rule.tap("Lupa password?")
        // Recovery is asked for by username, while the code is read back for the account's email.
        rule.type("Username atau email", "citra")
        rule.tap("Kirim kode pemulihan")
        rule.awaitText("Kode 6 digit")
        rule.type("Kode 6 digit", backend.stub.lastCodeFor("citra@example.com")!!)
        rule.type("Password baru", "bintang-pagi-77")
        rule.type("Konfirmasi password baru", "bintang-pagi-77")
        rule.tap("Simpan password baru")
        rule.awaitText("Password berhasil diperbarui")
        // Signs in at the server with the new password. The call fails the test if the password
        // was not changed.
        backend.post("/auth/login", buildJsonObject { put("identifier", "citra"); put("password", "bintang-pagi-77") })
    }
}

@RunWith(RobolectricTestRunner::class)
class GoogleSignInJobTest {
    @get:Rule(order = 0)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun placeholderClientIdLeavesGoogleUnavailable() {
        // This class runs without the Backend rule. It only checks that the screen shows Google
        // sign-in as unavailable and keeps its button disabled.
        openAccount(rule)
        rule.awaitText("Login Google belum tersedia pada versi ini.")
        rule.onNodeWithText("Lanjutkan dengan Google").scrolledTo().assertIsNotEnabled()
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudSyncJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun turningBackupOnBringsTheOtherDevicesRecords() {
        // The first device: the same account, its consent and one period already in the cloud.
        val session = backend.account("dewi", "dewi@example.com", "pelangi-senja-42")
        val token = session.text("accessToken")
        // The consent for the health scope is recorded on the server for the account before the
        // vault is written.
        backend.post("/consent", buildJsonObject { put("scope", SyncContract.HEALTH_SCOPE); put("version", "2026-10-11"); put("granted", true); put("decisionId", newOperationId()) }, token)
        val remote = PeriodRecord(start = today().minusDays(30).toString(), end = today().minusDays(26).toString())
        // Writes the first cloud vault at base revision 0, holding one period from thirty to
        // twenty-six days ago and no Tanner data.
        backend.post("/vault", buildJsonObject {
            put("baseRevision", 0); put("operationId", newOperationId()); put("schemaVersion", 5)
            put("payload", SyncContract.buildPayload(VaultState(periods = listOf(remote)), includeTanner = false))
        }, token)

        // This device is signed in by saving the same account's session directly, without going
        // through the sign-in screen.
        app.sessionStore.save(session.text("ownerId"), session.text("refreshToken"), token, "dewi", "dewi@example.com", true)
        rule.tap("Profil")
        rule.tap("Penyimpanan cloud")
        rule.awaitText("Cadangan cloud")
        // Turns on the first toggle on the cloud storage screen, which starts the sync work for
        // this owner.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // Polls for up to 20 seconds until the remote period id appears in the repository. On
        // timeout it reports the cloud state and the work infos.
        val end = System.currentTimeMillis() + 20_000
        while (app.repository.state.value.periods.none { it.id == remote.id }) {
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorkPolicy.uniqueWorkName(session.text("ownerId"))).get()
            check(System.currentTimeMillis() < end) { "the cloud copy never arrived: ${app.repository.state.value.cloud} $work" }
            // The pass waits for a connection: the host reports one.
            if (work.any { it.state == WorkInfo.State.ENQUEUED }) networkIsAvailable()
            rule.waitForIdle(); Thread.sleep(100)
        }
        // Goes back from the cloud storage screen before opening the history tab.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.tap("Riwayat")
        // The remote period appears in the history as its start and end formatted by idDate.
        rule.awaitText("${idDate(remote.startDate())} – ${idDate(remote.endDate()!!)}")
        assertTrue(app.repository.state.value.cloud.enabled)
        assertEquals(SyncStatus.SYNCED, app.repository.state.value.cloud.status)
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountSecurityJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun passwordChangeEndsOtherSessionsAndSignOutKeepsRecords() {
        // Creating the account gives the other device's session. The login below opens a second
        // session for this device.
        val other = backend.account("eko", "eko@example.com", "pelangi-senja-42")
        val mine = backend.post("/auth/login", buildJsonObject { put("identifier", "eko"); put("password", "pelangi-senja-42") })
        app.sessionStore.save(mine.text("ownerId"), mine.text("refreshToken"), mine.text("accessToken"), "eko", "eko@example.com", true)
        rule.tap("Profil")
        rule.tap("Akun dan keamanan")
        rule.awaitText("@eko")
        rule.tap("Password aktif")
        rule.type("Password lama", "pelangi-senja-42")
        rule.type("Password baru", "bintang-pagi-77")
        rule.type("Konfirmasi password baru", "bintang-pagi-77")
        rule.tap("Simpan perubahan")
        // Waits for the account screen to show again after the password is saved.
        rule.awaitText("Kelola akses akunmu")
        // The other device's session has ended.
        assertTrue(runCatching { backend.post("/auth/refresh", buildJsonObject { put("refreshToken", other.text("refreshToken")) }) }.isFailure)

        // Signing out removes the stored session only. The nickname seeded by OnboardedVault is
        // still in the repository.
        rule.tap("Keluar dari akun cloud")
        rule.awaitText("Masuk atau buat akun")
        assertFalse(app.sessionStore.isSignedIn())
        assertEquals("Ayu", app.repository.state.value.profile.nickname)
    }
}

@RunWith(RobolectricTestRunner::class)
class GuardianJobTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val vaultRule = OnboardedVault()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun under13RegistrationWaitsForTheGuardiansApproval() {
        register(rule, "Di bawah 13 tahun", "Sari", "sari.kecil", "sari@example.com")
        // No awaitText is needed before typing, because type waits for the code field's label
        // itself.
        rule.type("Kode 6 digit", backend.stub.lastCodeFor("sari@example.com")!!)
        rule.tap("Kirim atau ubah permintaan")
        rule.type("Email orang tua/wali", "ibu@example.com")
        rule.tap("Kirim permintaan")
        rule.awaitText("Menunggu orang tua atau wali")
        // Signed out, the same account logs in to its guardian status.
        rule.tap("Buka edukasi umum")
        rule.tap("Profil")
        rule.tap("Akun dan keamanan")
        rule.tap("Keluar dari akun cloud")
        rule.tap("Masuk atau buat akun")
        rule.type("Username atau email", "sari.kecil")
        rule.type("Password", "pelangi-senja-42")
        rule.tap("Masuk")
        // Signing in again brings the same waiting screen, so the pending guardian state is kept
        // on the server rather than only on the device.
        rule.awaitText("Menunggu orang tua atau wali")
        // The guardian opens the link from the email.
        backend.stub.approveGuardian(backend.stub.lastCodeFor("ibu@example.com")!!)
        // The guardian's approval, sent through the stub with the last code mailed to the
        // guardian, shows up only after the status is checked again.
        rule.tap("Periksa status")
        rule.awaitText("Persetujuan selesai")
    }
}
