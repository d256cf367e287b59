/*
 * Android view model that links the UI to the app's repository, PIN manager, session store and
 * sync scheduler. Two eagerly started flows merge the repository's vault state with local flags
 * into AppUiState and SyncUiState. Each user action launches in viewModelScope, calls the
 * repository and reports failure by writing text to `message`, which uiState carries to the
 * screen. The lock flag is set by lockIfConfigured and lockOnReturn, which must run in that order
 * because they share backgroundAt. It is cleared by unlock, resetPin and disablePin.
 */
package id.dorlevex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dorlevex.app.data.DownloadOutcome
import id.dorlevex.app.data.SyncEngine
import id.dorlevex.app.data.SyncScheduler
import id.dorlevex.app.domain.BleedingCheckin
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.Profile
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.SyncStatus
import id.dorlevex.app.domain.SyncStatusRules
import id.dorlevex.app.domain.SyncTrigger
import id.dorlevex.app.domain.SyncUiState
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.security.PinChangeResult
import id.dorlevex.app.security.PinResult
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process's Application is not a
     * DorleVexApplication.
     */
    private val app = application as DorleVexApplication
    private val loading = MutableStateFlow(true)
    /**
     * Read once at construction, so an enabled PIN locks the first screen shown.
     */
    private val locked = MutableStateFlow(app.pinManager.enabled)
    private val message = MutableStateFlow<String?>(null)
    private val pendingImport = MutableStateFlow<VaultState?>(null)
    /**
     * Written only by refreshPending, so it stays 0 while no cloud owner is set.
     */
    private val pendingUploads = MutableStateFlow(0)

    /**
     * analyzeImport is recomputed on every emission while an import is pending. The default
     * AppUiState() is shown until the first combined value arrives.
     */
    val uiState: StateFlow<AppUiState> = combine(app.repository.state, loading, locked, message, pendingImport) { vault, isLoading, isLocked, msg, incoming ->
        AppUiState(vault, isLoading, isLocked, msg, incoming?.let { app.repository.analyzeImport(it) })
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AppUiState())

    init {
        viewModelScope.launch {
            // `also` runs on success and failure alike, so loading always ends even when
            // initialize throws.
            runCatching { app.repository.initialize() }
                .onFailure { message.value = "Data lokal tidak dapat dibuka. Kunci perangkat mungkin berubah." }
                .also { loading.value = false }
        }
        // This collector lives as long as viewModelScope and recounts pending uploads after every
        // vault change while cloud sync is on.
        viewModelScope.launch { app.repository.state.collect { vault -> if (vault.cloud.enabled) refreshPending() } }
    }

    /**
     * A revocation counts as pending when the server still awaits it or consent is not granted.
     * SYNCING maps to syncing, CONFLICT to one conflict and ERROR to a fixed reason. For example,
     * cloud on, status SYNCING and no session gives syncing true plus the sign-in text.
     */
    val syncState: StateFlow<SyncUiState> = combine(app.repository.state, pendingUploads, app.online) { vault, pending, online ->
        SyncStatusRules.derive(cloudEnabled = vault.cloud.enabled, pendingRevocation = vault.consent.pendingServerRevocation || !vault.consent.granted, revocationSentAt = null, pending = pending, online = online, syncing = vault.cloud.status == SyncStatus.SYNCING, needsSignIn = if (vault.cloud.enabled && !app.sessionStore.isSignedIn()) "Sesi cloud berakhir. Masuk kembali untuk melanjutkan." else null, conflicts = if (vault.cloud.status == SyncStatus.CONFLICT) 1 else 0, rejectedReason = if (vault.cloud.status == SyncStatus.ERROR) "Sinkronisasi perlu tindakan." else null, lastSyncedAt = vault.cloud.syncedAt)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SyncUiState.CloudOff)
    /**
     * Filled only by loadComparison, and only after the download's owner check passes.
     */
    val remoteCopy = MutableStateFlow<VaultState?>(null)
    val comparisonMessage = MutableStateFlow<String?>(null)
    /**
     * A missing owner or a failed count both read as 0 pending, so errors never show as queued
     * work.
     */
    internal suspend fun refreshPending() { val owner = app.repository.state.value.cloud.ownerId ?: run { pendingUploads.value = 0; return }; pendingUploads.value = runCatching { app.repository.pendingUploadCount(owner) }.getOrDefault(0) }

    fun clearMessage() { message.value = null }
    fun showMessage(text: String) { message.value = text }
    /**
     * remoteCopy is cleared first so an earlier copy is not shown during the load. A download with
     * a null ownerId is accepted, and a non-null owner differing from the session's is rejected.
     */
    fun loadComparison() = viewModelScope.launch { remoteCopy.value = null; if (!app.sessionStore.isSignedIn()) { comparisonMessage.value = "Masuk ke akun cloud untuk membandingkan salinan."; return@launch }; comparisonMessage.value = "Memuat salinan cloud…"; when (val result = SyncEngine(app.apiClient).download()) { is DownloadOutcome.Downloaded -> if (result.ownerId != null && result.ownerId != app.sessionStore.load()?.ownerId) comparisonMessage.value = "Salinan tidak berasal dari akun yang aktif." else { remoteCopy.value = result.vault; comparisonMessage.value = null }; is DownloadOutcome.Blocked -> comparisonMessage.value = result.message; is DownloadOutcome.Retry -> comparisonMessage.value = result.message } }

    /**
     * Without a stored session this returns with no message. Enabling activates before enqueueing,
     * and disabling cancels the scheduled work before deactivating.
     */
    fun setCloudSync(enabled: Boolean) = viewModelScope.launch { val session = app.sessionStore.load() ?: return@launch; val owner = session.ownerId; runCatching { if (enabled) { app.repository.activateCloud(owner); SyncScheduler.enqueue(app, owner, SyncTrigger.Manual) } else { SyncScheduler.cancel(app, owner); app.repository.deactivateCloud() } }.onFailure { message.value = it.message } }

    fun finishOnboarding(profile: Profile, consent: Boolean) = viewModelScope.launch { runCatching { app.repository.updateOnboarding(profile, consent, complete = true) }.onFailure { message.value = it.message } }
    fun setConsent(granted: Boolean) = viewModelScope.launch { runCatching { app.repository.grantConsent(granted) }.onFailure { message.value = it.message } }
    fun updateProfile(profile: Profile, done: () -> Unit) = viewModelScope.launch { runCatching { app.repository.updateProfile(profile) }.onSuccess { done() }.onFailure { message.value = it.message } }
    /**
     * The repository returns a Result here, so `done` runs only on success and the UI stays put on
     * failure.
     */
    fun startPeriod(date: LocalDate, flow: FlowLevel, done: () -> Unit, note: String = "") = viewModelScope.launch { app.repository.startPeriod(date, flow, note).onSuccess { done() }.onFailure { message.value = it.message } }
    fun saveCheckin(checkin: BleedingCheckin, done: () -> Unit) = viewModelScope.launch { app.repository.saveCheckin(checkin).onSuccess { done() }.onFailure { message.value = it.message } }
    fun finishPeriod(id: String, end: LocalDate, done: () -> Unit) = viewModelScope.launch { app.repository.finishPeriod(id, end).onSuccess { done() }.onFailure { message.value = it.message } }
    fun reopenPeriod(id: String) = viewModelScope.launch { app.repository.reopenPeriod(id).onSuccess { message.value = "Catatan dibuka kembali." }.onFailure { message.value = it.message } }
    fun correctPeriod(id: String, start: LocalDate, end: LocalDate?, done: () -> Unit) = viewModelScope.launch { app.repository.correctPeriod(id, start, end).onSuccess { done() }.onFailure { message.value = it.message } }
    fun deletePeriod(id: String, done: () -> Unit) = viewModelScope.launch { app.repository.deletePeriod(id).onSuccess { done() }.onFailure { message.value = it.message } }
    fun saveSymptom(record: SymptomRecord, replace: Boolean = false, done: () -> Unit) = viewModelScope.launch { app.repository.saveSymptom(record, replace).onSuccess { done() }.onFailure { message.value = it.message } }
    fun deleteSymptom(id: String, done: () -> Unit) = viewModelScope.launch { app.repository.deleteSymptom(id).onSuccess { done() }.onFailure { message.value = it.message } }
    fun saveTanner(record: TannerRecord, done: () -> Unit) = viewModelScope.launch { app.repository.saveTanner(record).onSuccess { done() }.onFailure { message.value = it.message } }
    /**
     * suppressRestore is passed as true.
     */
    fun wipeHealth() = viewModelScope.launch { runCatching { app.repository.wipeHealthData(suppressRestore = true) }.onSuccess { message.value = "Catatan kesehatan di perangkat sudah dihapus." }.onFailure { message.value = it.message } }
    /**
     * Decoding runs synchronously on the caller's thread. Unknown keys are ignored, but any other
     * decode error gives the same invalid-file message. Setting pendingImport makes uiState
     * recompute its import analysis.
     */
    fun prepareImport(text: String, onReady: () -> Unit) { runCatching { Json { ignoreUnknownKeys = true }.decodeFromString(VaultState.serializer(), text) }.onSuccess { pendingImport.value = it; onReady() }.onFailure { message.value = "File JSON tidak valid atau schema tidak didukung." } }
    fun cancelImport() { pendingImport.value = null }
    /**
     * With nothing pending, nothing happens and `done` is not called. On failure pendingImport is
     * kept, so the user can retry. For example, 3 periods, 2 check-ins, 0 symptoms and 1 Tanner
     * record report 6 added.
     */
    fun confirmImport(done: () -> Unit) = viewModelScope.launch { pendingImport.value?.let { incoming -> app.repository.applyImport(incoming).onSuccess { report -> pendingImport.value = null; message.value = "Impor selesai: ${report.periodsToAdd + report.checkinsToAdd + report.symptomsToAdd + report.tannerToAdd} catatan ditambahkan, ${report.duplicatesSkipped} duplikat dilewati."; done() }.onFailure { message.value = it.message } } }
    /**
     * A failure in resumeParkedWork is swallowed and the manual sync is enqueued anyway.
     */
    fun syncNow() = viewModelScope.launch { val owner = app.repository.state.value.cloud.ownerId ?: run { message.value = "Hubungkan akun cloud lebih dulu."; return@launch }; runCatching { app.repository.resumeParkedWork(owner) }; SyncScheduler.enqueue(app, owner, SyncTrigger.Manual); message.value = "Sinkronisasi dijadwalkan. Status berubah setelah server mengonfirmasi." }
    fun setTannerSync(enabled: Boolean) = viewModelScope.launch { runCatching { app.repository.setTannerSync(enabled) }.onFailure { message.value = it.message } }
    /**
     * The confirm mismatch is checked before pinManager is called. Any false from setPin is
     * reported as a format error.
     */
    fun setPin(pin: String, confirm: String): Boolean = when {
        pin != confirm -> { message.value = "Ulangi PIN yang sama."; false }
        app.pinManager.setPin(pin) -> { message.value = "PIN tersimpan."; true }
        else -> { message.value = "PIN harus 6 angka."; false }
    }
    fun resetPin() { app.pinManager.clear(); locked.value = false; message.value = "PIN dihapus. Catatan di perangkat tetap ada." }
    fun changePin(currentPin: String, pin: String, confirm: String): Boolean = when {
        pin != confirm -> { message.value = "Ulangi PIN baru yang sama."; false }
        else -> when (val result = app.pinManager.changePin(currentPin, pin)) {
            PinChangeResult.Success -> { message.value = "PIN diperbarui."; true }
            PinChangeResult.InvalidFormat -> { message.value = "PIN harus 6 angka."; false }
            is PinChangeResult.Rejected -> { message.value = when (val reason = result.reason) { is PinResult.Cooldown -> "Terlalu banyak percobaan. Coba lagi dalam ${reason.seconds} detik."; is PinResult.Failed -> "PIN lama salah."; PinResult.NotConfigured -> "PIN belum diatur di perangkat ini."; PinResult.Success -> "PIN lama salah." }; false }
        }
    }
    /**
     * NotConfigured unlocks as well. The attempts count is clamped at 0 so a negative number is
     * never shown.
     */
    fun unlock(pin: String) { when (val result = app.pinManager.verify(pin)) { PinResult.Success -> locked.value = false; is PinResult.Cooldown -> message.value = "Terlalu banyak percobaan. Coba lagi dalam ${result.seconds} detik."; is PinResult.Failed -> message.value = "PIN salah. ${result.attemptsUntilCooldown.coerceAtLeast(0)} percobaan sebelum jeda."; PinResult.NotConfigured -> locked.value = false } }
    /**
     * The background time is always recorded, but an immediate lock happens only when the delay is
     * 0.
     */
    fun lockIfConfigured() { backgroundAt = SystemClock.elapsedRealtime(); if (app.pinManager.enabled && app.pinManager.delaySeconds == 0) locked.value = true }
    /**
     * elapsedRealtime is monotonic and keeps counting during deep sleep. With a 30 s delay,
     * returning after 45000 ms locks because 45000 ≥ 30000. backgroundAt is cleared so a repeated
     * call cannot relock, and a call with no prior lockIfConfigured never locks.
     */
    fun lockOnReturn() { val elapsed = backgroundAt?.let { SystemClock.elapsedRealtime() - it }; if (app.pinManager.enabled && elapsed != null && elapsed >= app.pinManager.delaySeconds * 1_000L) locked.value = true; backgroundAt = null }
    fun pinDelaySeconds(): Int = app.pinManager.delaySeconds
    fun savePinDelay(seconds: Int) { app.pinManager.delaySeconds = seconds; message.value = "Pengaturan kunci tersimpan." }
    /**
     * Only an exact Success clears the PIN. Wrong PIN, cooldown and NotConfigured share one
     * message.
     */
    fun disablePin(current: String): Boolean = if (app.pinManager.verify(current) == PinResult.Success) { app.pinManager.clear(); locked.value = false; message.value = "Kunci PIN dinonaktifkan."; true } else { message.value = "PIN tidak sesuai atau sedang dibatasi. Coba lagi nanti."; false }
    fun pinEnabled(): Boolean = app.pinManager.enabled
    /**
     * Holds the elapsedRealtime stamp between lockIfConfigured and lockOnReturn.
     */
    private var backgroundAt: Long? = null
}
