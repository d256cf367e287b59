/*
 * Holds the Compose-observed state for the account screens and turns each user action into a
 * coroutine on viewModelScope that calls the backend through run. run raises busy and clears
 * error, then sends the ApiResult to the success callback, a flow-specific failure handler,
 * messageFor copy or a fixed offline message. Challenge responses fill challengeId, pendingEmail
 * and the resendIn countdown through applyChallenge. The later verify and resend calls read
 * challengeId back, so a challenge must be applied before they send anything. Session-bearing
 * responses go through applySession, which saves tokens in the session store and starts cloud mode
 * in the repository; signOut undoes both.
 */
package id.dorlevex.app.ui.auth

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dorlevex.app.DorleVexApplication
import id.dorlevex.app.data.SyncScheduler
import id.dorlevex.app.data.api.ApiResult
import id.dorlevex.app.data.api.bool
import id.dorlevex.app.data.api.int
import id.dorlevex.app.data.api.obj
import id.dorlevex.app.data.api.string
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * ViewModel for sign-in, registration, password recovery, account and guardian
 * flows. Each action runs one backend call through [run]; a failure is shown
 * via [messageFor] unless the flow routes that code to another step.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws if the Application is not a DorleVexApplication; its api client, session
     * store and repository back every backend call here.
     */
    private val app = application as DorleVexApplication
    /**
     * Internal so the request classes in this package can post through model.api.
     */
    internal val api = app.apiClient
    private val sessionStore = app.sessionStore

    /**
     * True while run is awaiting a backend call, and reset to false once the result has been
     * handled.
     */
    var busy by mutableStateOf(false)
        private set

    /**
     * Cleared at the start of every run; set by fail, by the offline branch and by the direct
     * assignments further down.
     */
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * run never clears this, so a notice stays until clearMessages or the next assignment.
     */
    var notice by mutableStateOf<String?>(null)
        private set

    // --- transient auth-flow handles ---------------------------------------

    /** Set by [startRegistration]. */
    var registrationToken by mutableStateOf<String?>(null)
        private set

    /**
     * Email for the current verification step; applySession saves it with the session.
     */
    var pendingEmail by mutableStateOf<String?>(null)
        private set

    /**
     * The internal setter lets the flows in other files replace or clear the challenge. While it
     * is null, verifyEmail, resendCode, verifyRecoveryCode and changeEmailVerify return without
     * sending a request.
     */
    var challengeId by mutableStateOf<String?>(null)
        internal set

    /**
     * Seconds left before a resend is offered, driven by startCountdown.
     */
    var resendIn by mutableStateOf(0)
        private set

    /**
     * Copied from the guardianRequired flag of registration responses; a missing flag reads as
     * false.
     */
    var guardianRequired by mutableStateOf(false)
        private set

    /** Handed over when a Google login needs linking; used by [linkGoogle]. */
    var linkToken by mutableStateOf<String?>(null)
        private set

    /**
     * Set from the profileToken of a Google verify_email response and consumed by
     * completeGoogleProfile.
     */
    var googleProfileToken by mutableStateOf<String?>(null)
        private set

    /**
     * Set by verifyRecoveryCode; the internal setter serves the reset flow kept in its own file.
     */
    var resetToken by mutableStateOf<String?>(null)
        internal set

    // --- account state ------------------------------------------------------

    var account by mutableStateOf<AccountSummary?>(null)
        private set

    var guardianStatus by mutableStateOf<GuardianStatus?>(null)
        private set

    var ageGroup by mutableStateOf<AgeGroup?>(null)

    var draftName: String by mutableStateOf("")
    var draftUsername: String by mutableStateOf("")
    var draftEmail: String by mutableStateOf("")
    var draftAgeTitle: String? by mutableStateOf(null)

    /**
     * The running countdown coroutine, kept so that a new challenge can cancel it before another
     * one starts.
     */
    private var countdown: Job? = null

    // --- session surface ----------------------------------------------------

    val isSignedIn: Boolean get() = sessionStore.isSignedIn()

    /**
     * Read from the session store on each access rather than held in Compose state.
     */
    val signedInUsername: String? get() = sessionStore.load()?.username

    val sessionNotice: String? get() = sessionStore.backendNotice

    fun clearSessionNotice() { sessionStore.backendNotice = null }

    /**
     * Clears both messages, whereas run itself clears only error.
     */
    fun clearMessages() {
        error = null
        notice = null
    }

    /**
     * Drops linkToken without a request, so a later linkGoogle stops at its guard with the
     * expired-link message.
     */
    fun consumeLinkToken() {
        linkToken = null
    }

    // --- helpers ------------------------------------------------------------

    private fun fail(code: String, fallback: String) {
        error = messageFor(code, fallback)
    }

    /** For the flows kept in their own files (SetPasswordFlow, ChangePasswordFlow, the reset flow). */
    @JvmName("showError") internal fun setError(message: String) { error = message }

    @JvmName("showNotice") internal fun setNotice(message: String) { notice = message }

    /**
     * Runs one backend action. [onFailure] lets a flow intercept a specific code
     * (EMAIL_UNVERIFIED routes to verification instead of showing a message) and
     * return whether it handled the failure.
     */
    internal suspend fun <T> run(
        action: suspend () -> ApiResult<T>,
        onFailure: ((ApiResult.Failure) -> Boolean)? = null,
        onSuccess: (T) -> Unit,
    ) {
        // busy and error are reset before the action, so the screen shows progress and no stale
        // error while the call is running.
        busy = true
        error = null
        when (val result = action()) {
            is ApiResult.Success -> onSuccess(result.body)
            is ApiResult.Failure -> {
                // A handler that returns true consumes the failure. Otherwise messageFor maps the
                // code, using the server message as the fallback: code THROTTLED shows fixed copy,
                // while an unmapped code shows result.message.
                if (onFailure == null || !onFailure(result)) fail(result.code, result.message)
            }
            ApiResult.Offline -> error = "Tidak ada koneksi. Periksa jaringan lalu coba lagi."
        }
        // busy is cleared only after the chosen branch has run, so callbacks such as onNext still
        // see busy as true.
        busy = false
    }

    /** Counts [resendIn] down once per second. */
    private fun startCountdown(seconds: Int) {
        // Cancelling first stops two loops from decrementing resendIn together when a new
        // challenge arrives mid-count.
        countdown?.cancel()
        resendIn = seconds
        countdown = viewModelScope.launch {
            // With seconds 3, resendIn reads 3, 2, 1 and then 0 about one second apart, and the
            // loop ends; a value of 0 or less never enters the loop.
            while (resendIn > 0) {
                delay(1_000)
                resendIn -= 1
            }
        }
    }

    internal fun applyChallenge(body: JsonObject) {
        // A response without challengeId sets it to null, which disables the verify and resend
        // calls until another challenge is applied.
        challengeId = body.string("challengeId")
        // The earlier email is kept when the response carries none.
        pendingEmail = body.string("email") ?: pendingEmail
        // A missing resendAfter starts a 60-second countdown.
        startCountdown(body.int("resendAfter") ?: 60)
    }

    /** Persists the session and switches the repository into cloud mode. */
    private fun applySession(body: JsonObject) {
        // Each token is looked up first at the top level and then inside a nested session object;
        // without an owner id nothing is stored.
        val ownerId = body.string("ownerId") ?: body.obj("session")?.string("ownerId") ?: return
        val access = body.string("accessToken") ?: body.obj("session")?.string("accessToken")
        // A missing refresh token also ends the method, while the access token may be null.
        val refresh = body.string("refreshToken") ?: body.obj("session")?.string("refreshToken")
            ?: return
        val account = body.obj("account")
        // The saved email is pendingEmail from the current flow, not a field of the response, and
        // a missing emailVerified flag is saved as true.
        sessionStore.save(
            ownerId = ownerId,
            refreshToken = refresh,
            accessToken = access,
            username = account?.string("username"),
            email = pendingEmail,
            emailVerified = account?.bool("emailVerified") ?: true,
        )
        // Cloud activation runs in its own coroutine, so the caller's onSignedIn can run before
        // activation completes.
        viewModelScope.launch { app.repository.activateCloud(ownerId) }
    }

    // --- registration -------------------------------------------------------

    fun startRegistration(
        username: String,
        email: String,
        displayName: String,
        ageGroup: AgeGroup,
        onNext: () -> Unit,
    ) = viewModelScope.launch {
        // The token and the guardian flag are kept for the password step, and onNext runs only on
        // success.
        run({ StartRegistrationRequest(this@AuthViewModel, username, email, displayName, ageGroup)() }) { body ->
            registrationToken = body.string("registrationToken")
            // Trimmed in the same way that StartRegistrationRequest trims the email it sends.
            pendingEmail = email.trim()
            guardianRequired = body.bool("guardianRequired") == true
            onNext()
        }
    }

    fun setPassword(password: String, confirm: String, onNext: () -> Unit) = viewModelScope.launch {
        // The flow runs its checks and the request inside this coroutine, which it receives as the
        // scope.
        SetPasswordFlow(this@AuthViewModel, password, confirm, onNext)(this)
    }

    /** The direct registration-password flow, without the on-device checks of [setPassword]. */
    private fun setPasswordDirect(password: String, confirm: String, onNext: () -> Unit) = viewModelScope.launch {
        val token = registrationToken
        run({ SetPasswordRequest(this@AuthViewModel, token.orEmpty(), password)() }) { body ->
            guardianRequired = body.bool("guardianRequired") == true
            onNext()
        }
    }

    fun verifyEmail(code: String, onVerified: (String) -> Unit) = viewModelScope.launch {
        // Without a pending challenge the call ends here, with no request and no error.
        val id = challengeId ?: return@launch
        run({ VerifyEmailRequest(this@AuthViewModel, id, code)() }) { body ->
            body.obj("session")?.let {
                // The nested session fields are copied to the top level, where applySession looks
                // first.
                applySession(buildJsonObject {
                    put("ownerId", it.string("ownerId").orEmpty())
                    put("accessToken", it.string("accessToken").orEmpty())
                    put("refreshToken", it.string("refreshToken").orEmpty())
                })
            }
            // The server's next step, or home when it is absent, is handed to the screen.
            onVerified(body.string("next") ?: "home")
        }
    }

    fun resendCode() = viewModelScope.launch {
        val id = challengeId ?: return@launch
        // A successful resend replaces the challenge and restarts the countdown from resendAfter.
        run({ resendCodeRequest(id) }) { body ->
            applyChallenge(body)
            notice = "Kode baru sudah dikirim."
        }
    }

    // --- login ----------------------------------------------------------------

    fun login(
        identifier: String,
        password: String,
        onSignedIn: (String) -> Unit,
        onVerifyEmail: () -> Unit = {},
        onGuardian: () -> Unit = {},
    ) = viewModelScope.launch {
        // For example, a failure with code EMAIL_UNVERIFIED and a body applies that body as the
        // challenge and calls onVerifyEmail; because the handler returns true, no error is shown.
        run(
            action = { loginRequest(identifier, password) },
            onFailure = { failure ->
                when (failure.code) {
                    // Both route to a step instead of showing a message.
                    "EMAIL_UNVERIFIED" -> { failure.body?.let { applyChallenge(it) }
                        onVerifyEmail(); true }
                    "GUARDIAN_PENDING" -> { onGuardian(); true }
                    else -> false
                }
            },
        ) { body ->
            applySession(body)
            // applySession calls sessionStore.save before onSignedIn is invoked.
            onSignedIn(body.string("next") ?: "home")
        }
    }

    // --- password recovery ------------------------------------------------------

    fun forgotPassword(identifier: String, onNext: () -> Unit) = viewModelScope.launch {
        run({ forgotPasswordRequest(identifier) }) { body ->
            // Without a challengeId there is no code step to continue to; only
            // the neutral notice is shown.
            if (body.string("challengeId") == null) {
                notice = "Jika akun ditemukan, kode pemulihan telah dikirim."
            } else {
                applyChallenge(body)
                onNext()
            }
        }
    }

    fun verifyRecoveryCode(code: String, onNext: () -> Unit) = viewModelScope.launch {
        val id = challengeId ?: return@launch
        // resetToken becomes null when the response lacks it, and onNext is called either way.
        run({ VerifyRecoveryCodeRequest(this@AuthViewModel, id, code)() }) { body ->
            resetToken = body.string("resetToken")
            onNext()
        }
    }

    /** The direct reset flow, without the on-device checks of [resetPassword]. */
    private fun resetPasswordDirect(password: String, confirm: String, onDone: () -> Unit) = viewModelScope.launch {
        val token = resetToken
        run({ resetPasswordRequest(token.orEmpty(), password) }) {
            resetToken = null
            challengeId = null
            notice = "Kata sandi diperbarui. Silakan masuk kembali."
            onDone()
        }
    }

    // --- account ------------------------------------------------------------------

    fun loadAccount(onLoaded: () -> Unit = {}) = viewModelScope.launch {
        // Fields missing from the response become null, and missing boolean flags become false.
        run({ loadAccountRequest() }) { body ->
            account = AccountSummary(
                username = body.string("username"),
                email = body.string("email"),
                emailVerified = body.bool("emailVerified") == true,
                displayName = body.string("displayName"),
                hasPassword = body.obj("methods")?.bool("password") == true,
                hasGoogle = body.obj("methods")?.bool("google") == true,
                sessions = parseSessions(body),
            )
            onLoaded()
        }
    }

    /** Entries that are not objects or lack an id are skipped. */
    private fun parseSessions(body: JsonObject): List<SessionItem> =
        (body["sessions"] as? JsonArray).orEmpty().mapNotNull {
            // For example, the array [{id: a}, 5, {device: x}] yields one item with id a, the
            // unknown-device label, current false and an empty createdAt; a sessions value that is
            // not an array yields an empty list.
            val entry = it as? JsonObject ?: return@mapNotNull null
            SessionItem(entry.string("id") ?: return@mapNotNull null,
                entry.string("device") ?: "Perangkat tidak dikenal",
                entry.bool("current") == true, entry.string("createdAt").orEmpty())
        }

    /** The direct change flow, without the on-device checks of [changePassword]. */
    private fun changePasswordDirect(current: String, new: String, confirm: String, onDone: () -> Unit) =
        viewModelScope.launch {
            run({ changePasswordRequest(current, new) }) {
                notice = "Kata sandi diperbarui."
                onDone()
            }
        }

    fun changeEmailStart(newEmail: String, currentPassword: String, onNext: () -> Unit) =
        viewModelScope.launch {
            // The change-email response is applied as a challenge, so changeEmailVerify can read
            // its challengeId.
            run({ changeEmailStartRequest(newEmail, currentPassword) }) { body ->
                applyChallenge(body)
                onNext()
            }
        }

    fun changeEmailVerify(code: String, onDone: () -> Unit) = viewModelScope.launch {
        val id = challengeId ?: return@launch
        run({ changeEmailVerifyRequest(id, code) }) {
            notice = "Email akun diperbarui."
            // The challenge is cleared after success, so none of the calls that read challengeId
            // can submit it again.
            challengeId = null
            onDone()
        }
    }

    fun revokeSession(sessionId: String) = viewModelScope.launch {
        // On success the account is fetched again, so the session list comes fresh from the
        // server; that reload is its own coroutine with its own busy cycle.
        run({ revokeSessionRequest(sessionId) }) { loadAccount() }
    }

    /**
     * Signs out of the cloud account. The backend call is best-effort and its
     * result is not surfaced, so the local sign-out always proceeds.
     */
    fun signOut() {
        // This path does not go through run, so busy and error are left unchanged.
        viewModelScope.launch {
            // runCatching swallows any exception from the logout call, and its ApiResult is
            // ignored.
            runCatching { api.post("/auth/logout", authenticated = true) }
            // Cancel this owner's scheduled sync before deactivating cloud mode.
            sessionStore.load()?.ownerId?.let { ownerId ->
                SyncScheduler.cancel(app, ownerId)
                app.repository.deactivateCloud()
            }
            // The store is cleared only after its owner id has been read for the sync cancel.
            sessionStore.clear()
            account = null
            notice = "Sudah keluar dari akun cloud. Catatan di perangkat tetap ada."
        }
    }

    // --- google account ---------------------------------------------

    fun unlinkGoogle() = viewModelScope.launch {
        // The account is reloaded afterwards so that hasGoogle reflects the unlink; a LAST_METHOD
        // failure shows the copy asking for a password first.
        run({ UnlinkGoogleRequest(this@AuthViewModel)() }) {
            notice = "Akun Google dilepas."
            loadAccount()
        }
    }

    // --- guardian ----------------------------------------------------------------

    fun requestGuardian(guardianEmail: String, relationship: String, onDone: () -> Unit) =
        viewModelScope.launch {
            run({ requestGuardianResponse(guardianEmail, relationship) }) {
                notice = "Permintaan dikirim ke wali. Akun aktif setelah wali menyetujui."
                onDone()
            }
        }

    fun loadGuardianStatus() = viewModelScope.launch {
        // status and requestedAt are null when the response has no request object.
        run({ guardianStatusResponse() }) { body ->
            guardianStatus = GuardianStatus(
                accountStatus = body.string("accountStatus"),
                status = body.obj("request")?.string("status"),
                requestedAt = body.obj("request")?.string("requestedAt"),
            )
        }
    }

    // --- google -----

    /**
     * Signs in with a Google ID token.
     *
     * EMAIL_UNVERIFIED, LINK_REQUIRED and GUARDIAN_PENDING each route to their
     * own step; any other failure code is shown as an error. A successful
     * response may still route to another step via "next"; otherwise its
     * session is written through [applySession].
     */
    fun loginWithGoogle(
        idToken: String,
        nonce: String,
        onSignedIn: (String) -> Unit,
        onVerifyEmail: () -> Unit,
        onLinkRequired: () -> Unit,
        onGuardian: () -> Unit,
    ) = viewModelScope.launch {
        run(
            { googleSignInRequest(idToken, nonce) },
            onFailure = { failure ->
                when (failure.code) {
                    "EMAIL_UNVERIFIED" -> {
                        failure.body?.let { applyChallenge(it) }
                        onVerifyEmail(); true
                    }
                    "LINK_REQUIRED" -> {
                        // The link token is kept for linkGoogle; a failure without a body leaves
                        // it null, and linkGoogle then shows the expired-link message.
                        linkToken = failure.body?.string("linkToken")
                        onLinkRequired(); true
                    }
                    "GUARDIAN_PENDING" -> { onGuardian(); true }
                    else -> false // shown via fail()
                }
            },
        ) { body ->
            when (body.string("next")) {
                "guardian" -> onGuardian()
                "verify_email" -> {
                    // The profile token is kept for completeGoogleProfile, next to the new
                    // challenge.
                    body.string("profileToken")?.let { applyGoogleProfile(it) }
                    applyChallenge(body)
                    onVerifyEmail()
                }
                "link_google" -> {
                    linkToken = body.string("linkToken")
                    onLinkRequired()
                }
                else -> { applySession(body); onSignedIn(body.string("next") ?: "home") }
            }
        }
    }

    /**
     * Links Google to the existing account by proving its password, then
     * applies the returned session.
     */
    fun linkGoogle(password: String, onDone: () -> Unit) = viewModelScope.launch {
        // This run is the standard scope function, not the backend helper. It only sets
        // the error and leaves the coroutine, so no request is sent and busy is never touched.
        val token = linkToken ?: run {
            error = "Tautan penautan sudah berakhir. Ulangi login Google."
            return@launch
        }
        // On success the link token is dropped, so a second link attempt needs a fresh Google
        // login.
        run({ linkGoogleRequest(token, password) }) { body ->
            applySession(body)
            linkToken = null
            notice = "Akun Google ditautkan."
            onDone()
        }
    }

    /** Keeps the profile token for [completeGoogleProfile]. */
    fun applyGoogleProfile(profileToken: String) {
        googleProfileToken = profileToken
    }

    /** Shows a Google sign-in failure that never reached the backend. */
    fun reportGoogleError(message: String) {
        error = message
    }

    fun completeGoogleProfile(username: String, displayName: String, onDone: () -> Unit) =
        viewModelScope.launch {
            val token = googleProfileToken ?: run {
                error = "Sesi profil sudah berakhir. Ulangi login Google."
                return@launch
            }
            // On success the profile token is cleared, so the guard above blocks a repeated
            // submission.
            run({ completeGoogleProfileRequest(token, username, displayName) }) {
                googleProfileToken = null
                notice = "Profil akun dilengkapi."
                onDone()
            }
        }
}

/**
 * Maps a server error code to Indonesian user-facing copy, or [fallback]
 * for codes without specific copy.
 */
fun messageFor(code: String, fallback: String): String = when (code) {
    "USERNAME_TAKEN" -> "Username sudah dipakai. Pilih yang lain."
    "USERNAME_RESERVED" -> "Username itu tidak dapat digunakan."
    "USERNAME_INVALID" -> "Username 3–30 karakter, huruf kecil/angka/titik/garis bawah."
    "EMAIL_TAKEN" -> "Email sudah terdaftar. Masuk atau pulihkan password."
    "EMAIL_INVALID" -> "Format email tidak valid."
    "EMAIL_UNVERIFIED" -> "Verifikasi email diperlukan sebelum masuk."
    "PASSWORD_TOO_SHORT" -> "Password minimal 8 karakter."
    "PASSWORD_TOO_LONG" -> "Password terlalu panjang."
    "PASSWORD_TOO_GUESSABLE" -> "Password terlalu mudah ditebak."
    "PASSWORD_UNCHANGED" -> "Password baru harus berbeda dari yang lama."
    "PASSWORD_NOT_SET" -> "Akun ini belum memiliki password."
    "INVALID_CREDENTIALS" -> "Username/email atau password salah."
    "CODE_INVALID" -> "Kode tidak valid atau kedaluwarsa."
    "CODE_EXPIRED" -> "Kode sudah kedaluwarsa. Minta kode baru."
    "CODE_LOCKED" -> "Terlalu banyak percobaan. Minta kode baru."
    "RESEND_TOO_SOON" -> "Tunggu sebentar sebelum meminta kode baru."
    "RESET_EXPIRED" -> "Sesi pemulihan berakhir. Minta kode baru."
    "THROTTLED" -> "Terlalu banyak percobaan. Coba lagi nanti."
    "REGISTRATION_EXPIRED" -> "Sesi pendaftaran berakhir. Mulai ulang pendaftaran."
    "EMAIL_CHANGE_MISSING" -> "Tidak ada perubahan email yang menunggu."
    "LAST_METHOD" -> "Tambahkan password sebelum melepas Google."
    "GOOGLE_NOT_CONFIGURED" -> "Login Google belum dikonfigurasi pada server."
    "GOOGLE_TOKEN_INVALID" -> "Token Google tidak valid."
    "AUTH_REQUIRED" -> "Masuk ke akun terlebih dahulu."
    "SESSION_REPLAY" -> "Sesi dicabut karena alasan keamanan. Masuk kembali."
    "ACCOUNT_RESTRICTED" -> "Akun belum aktif sepenuhnya."
    "GUARDIAN_PENDING" -> "Akun menunggu persetujuan orang tua/wali."
    "EMAIL_UNAVAILABLE" -> "Email belum dapat dikirim. Coba lagi sebentar."
    else -> fallback
}
