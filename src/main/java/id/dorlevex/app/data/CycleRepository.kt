/*
 * Keeps the app's single vault state in memory and in encrypted storage, and serializes every
 * change through one mutex. Public write methods check their input against the current state and
 * then call mutate. mutate transforms the latest locked state, validates the whole result,
 * encrypts and commits it through the dao, and only then publishes it on state. When cloud sync is
 * enabled with an owner, each such commit also queues an encrypted outbox entry and emits the
 * owner id on changes. Sync bookkeeping methods use persistQuietly instead, which writes without
 * queuing; initialize must run before state reflects stored data.
 */
package id.dorlevex.app.data

import id.dorlevex.app.domain.BleedingCheckin
import id.dorlevex.app.domain.CloudState
import id.dorlevex.app.domain.ConsentDecision
import id.dorlevex.app.domain.ConsentState
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.ImportRules
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.PeriodRules
import id.dorlevex.app.domain.Profile
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.SyncContract
import id.dorlevex.app.domain.SyncMutation
import id.dorlevex.app.domain.SyncStatus
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultMigration
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.security.CipherEnvelope
import id.dorlevex.app.security.VaultCipher
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CycleRepository(private val dao: VaultDao, private val crypto: VaultCipher, private val clock: Clock = Clock.systemUTC()) {
    /**
     * encodeDefaults writes every field into the stored JSON, and ignoreUnknownKeys lets decoding
     * skip fields that VaultState does not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * Guards the read, transform, persist and publish sequence, so two writers cannot both start
     * from the same old state and lose one change.
     */
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = mutableState.asStateFlow()
    /**
     * tryEmit never suspends: a slow collector can fall behind by up to eight owner ids, and with
     * no collector an emission is simply lost because nothing is replayed.
     */
    private val mutableChanges = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val changes: SharedFlow<String> = mutableChanges.asSharedFlow()

    suspend fun initialize() {
        // When no stored record exists, the default VaultState stays in place; a stored one is
        // decrypted and migrated by decode.
        dao.get("vault_state")?.let { mutableState.value = decode(it) }
    }

    /**
     * Appends a ConsentDecision stamped with the current consent version and gives the consent a
     * fresh decisionId; unlike the record methods it does not require consent first.
     */
    suspend fun updateOnboarding(profile: Profile, consentGranted: Boolean, complete: Boolean) = mutate("onboarding") {
        val now = Instant.now(clock).toString()
        val consent = it.consent.copy(
            granted = consentGranted,
            decidedAt = now,
            history = it.consent.history + ConsentDecision(it.consent.version, consentGranted, now),
            decisionId = UUID.randomUUID().toString()
        )
        it.copy(onboardingComplete = complete, profile = profile, consent = consent)
    }

    suspend fun updateProfile(profile: Profile) = mutate("profile_update") {
        // Keeps the stored profile id, so a caller's profile cannot change it.
        it.copy(profile = profile.copy(id = it.profile.id))
    }

    /**
     * The operation name follows the choice. pendingServerRevocation becomes true only when
     * revoking while cloud sync is on; any grant sets it back to false.
     */
    suspend fun grantConsent(granted: Boolean) = mutate(if (granted) "consent_grant" else "consent_revoke") {
        val now = Instant.now(clock).toString()
        val consent = it.consent.copy(
            granted = granted,
            decidedAt = now,
            history = it.consent.history + ConsentDecision(it.consent.version, granted, now),
            pendingServerRevocation = !granted && it.cloud.enabled,
            decisionId = UUID.randomUUID().toString()
        )
        it.copy(consent = consent)
    }

    /**
     * Returns the new period id; every require failure is wrapped in the Result instead of being
     * thrown.
     */
    suspend fun startPeriod(date: LocalDate, flow: FlowLevel?, note: String = ""): Result<String> = runCatching {
        requireWritable()
        // These checks read an unlocked snapshot; only the rules in validate are rechecked against
        // the locked state inside mutate.
        val current = state.value
        val today = today(current.profile)
        require(!date.isAfter(today)) { "Tanggal mulai tidak boleh di masa depan." }
        require(current.periods.none { it.deletedAt == null && it.end == null }) { "Masih ada menstruasi aktif. Buka pemeriksaan harian." }
        require(flow != FlowLevel.NONE && flow != FlowLevel.UNSURE) { "Aliran awal tidak valid." }
        // An open period counts as running to today. With a period from the 1st to the 5th, a
        // start on the 3rd is rejected and a start on the 6th passes.
        require(current.periods.none { it.deletedAt == null && !date.isBefore(it.startDate()) && !date.isAfter(it.endDate() ?: today) }) {
            "Tanggal bertumpuk dengan catatan lain."
        }
        val id = UUID.randomUUID().toString()
        // A check-in is stored only when a flow or a non-blank note is given, and a missing flow
        // is recorded as UNSURE.
        val checkin = if (flow != null || note.isNotBlank()) BleedingCheckin(
            periodId = id,
            date = date.toString(),
            flow = flow ?: FlowLevel.UNSURE,
            note = note.also { require(it.length <= 300) { "Catatan maksimal 300 karakter." } }
        ) else null
        mutate("period_start") {
            it.copy(
                periods = it.periods + PeriodRecord(id = id, start = date.toString()),
                checkins = if (checkin == null) it.checkins else it.checkins + checkin
            )
        }
        id
    }

    /**
     * Upserts one check-in per period and date. The date may lie anywhere from the period start to
     * today, even past the period's end.
     */
    suspend fun saveCheckin(checkin: BleedingCheckin): Result<Unit> = runCatching {
        requireWritable()
        val current = state.value
        val period = current.periods.firstOrNull { it.id == checkin.periodId && it.deletedAt == null }
        checkNotNull(period) { "Catatan menstruasi tidak ditemukan." }
        val date = LocalDate.parse(checkin.date)
        require(!date.isBefore(period.startDate()) && !date.isAfter(today(current.profile))) {
            "Tanggal pemeriksaan di luar rentang yang diizinkan."
        }
        require(checkin.pain == null || checkin.pain in 0..10) { "Nilai nyeri harus 0–10." }
        require(checkin.note.length <= 300) { "Catatan maksimal 300 karakter." }
        mutate("checkin_upsert") {
            // Dropping any check-in with the same period and date before appending keeps the
            // unique pair rule that validate enforces.
            val remaining = it.checkins.filterNot { existing ->
                existing.periodId == checkin.periodId && existing.date == checkin.date
            }
            it.copy(checkins = remaining + checkin)
        }
    }

    suspend fun finishPeriod(periodId: String, lastBleedingDate: LocalDate): Result<Unit> = runCatching {
        requireWritable(); val current = state.value
        val period = current.periods.firstOrNull { it.id == periodId && it.deletedAt == null }
        checkNotNull(period) { "Catatan tidak ditemukan." }
        require(!lastBleedingDate.isBefore(period.startDate()) && !lastBleedingDate.isAfter(today(current.profile))) { "Tanggal akhir harus dari mulai sampai hari ini." }
        // Only SPOTTING through HEAVY count as blood; NONE and UNSURE check-ins never limit the
        // end date.
        val latestBleeding = current.checkins.filter { it.periodId == periodId && it.flow in bloodFlows }.maxOfOrNull { LocalDate.parse(it.date) }
        // With a LIGHT check-in on the 6th, an end date of the 5th is rejected and the 6th passes.
        require(latestBleeding == null || !lastBleedingDate.isBefore(latestBleeding)) { "Tanggal akhir mendahului pemeriksaan yang masih mencatat darah." }
        mutate("period_finish") {
            it.copy(periods = it.periods.map { row -> if (row.id == periodId) row.copy(end = lastBleedingDate.toString(), updatedAt = Instant.now(clock).toString(), localVersion = row.localVersion + 1) else row })
        }
    }

    suspend fun reopenPeriod(periodId: String): Result<Unit> = runCatching {
        requireWritable()
        // Only another open, live period blocks reopening; the target row is left as stored apart
        // from a cleared end and a bumped localVersion.
        require(state.value.periods.none { it.id != periodId && it.deletedAt == null && it.end == null }) { "Sudah ada catatan aktif lain." }
        mutate("period_reopen") {
            it.copy(periods = it.periods.map { row -> if (row.id == periodId) row.copy(end = null, localVersion = row.localVersion + 1) else row })
        }
    }

    /**
     * Validates in two stages: PeriodRules checks the new dates against the check-ins, then a
     * trial state goes through the full validate.
     */
    suspend fun correctPeriod(periodId: String, start: LocalDate, end: LocalDate?): Result<Unit> = runCatching {
        requireWritable(); val current = state.value; val today = today(current.profile)
        val row = current.periods.firstOrNull { it.id == periodId && it.deletedAt == null }
        checkNotNull(row) { "Catatan menstruasi tidak ditemukan." }
        PeriodRules.validateCorrection(periodId, start, end, current.checkins, today)
        val corrected = row.copy(start = start.toString(), end = end?.toString(), updatedAt = Instant.now(clock).toString(), localVersion = row.localVersion + 1)
        val next = current.copy(periods = current.periods.map { if (it.id == periodId) corrected else it })
        validate(next)
        // The locked row gets only the corrected fields and its own localVersion plus one, so
        // other changes committed since the snapshot are kept.
        mutate("period_correct") { locked -> locked.copy(periods = locked.periods.map { if (it.id == periodId) it.copy(start = corrected.start, end = corrected.end, updatedAt = corrected.updatedAt, localVersion = it.localVersion + 1) else it }) }
    }

    /**
     * The period is soft-deleted with deletedAt, but its check-ins are removed outright.
     */
    suspend fun deletePeriod(periodId: String): Result<Unit> = runCatching {
        requireWritable(); val now = Instant.now(clock).toString()
        mutate("period_delete") {
            val periods = it.periods.map { p -> if (p.id == periodId) p.copy(localVersion = p.localVersion + 1, deletedAt = now) else p }
            val checkins = it.checkins.filterNot { c -> c.periodId == periodId }
            it.copy(periods = periods, checkins = checkins)
        }
    }

    /**
     * The score may be null or 0–10, the note may have at most 500 characters, and the date must
     * not be after today in the profile's zone.
     */
    suspend fun saveSymptom(record: SymptomRecord, allowReplace: Boolean = false): Result<Unit> = runCatching {
        requireWritable(); require(record.score == null || record.score in 0..10) { "Pilih nilai nyeri 0–10." }
        require(record.note.length <= 500) { "Catatan maksimal 500 karakter." }
        val current = state.value
        require(!LocalDate.parse(record.date).isAfter(today(current.profile))) { "Tanggal gejala tidak boleh di masa depan." }
        val existing = current.symptoms.firstOrNull { it.date == record.date && it.id != record.id && it.deletedAt == null }
        // Only one symptom record is allowed per date. Replacing a live record with a different id
        // on the same date needs allowReplace; a deleted one gives its date to the new record.
        require(existing == null || allowReplace) { "Tanggal ini sudah memiliki catatan. Tinjau sebelum mengganti." }
        mutate("symptom_upsert") {
            // Filtering out both the same id and, when replacing or over a deleted record, the same
            // date keeps the one-per-date rule that validate enforces.
            it.copy(symptoms = it.symptoms.filterNot { s -> s.id == record.id || ((allowReplace || s.deletedAt != null) && s.date == record.date) } + record)
        }
    }

    /**
     * Soft delete: the record stays with deletedAt set. It still counts in validate's one-per-date
     * check until saveSymptom filters it out.
     */
    suspend fun deleteSymptom(id: String): Result<Unit> = runCatching {
        requireWritable(); val now = Instant.now(clock).toString()
        mutate("symptom_delete") {
            it.copy(symptoms = it.symptoms.map { s -> if (s.id == id) s.copy(updatedAt = now, localVersion = s.localVersion + 1, deletedAt = now) else s })
        }
    }

    /**
     * Each stage is null or 1–5, and at least one must be set. Records are upserted by id with no
     * per-date limit.
     */
    suspend fun saveTanner(record: TannerRecord): Result<Unit> = runCatching {
        requireWritable(); require(record.breastStage == null || record.breastStage in 1..5) { "Tahap payudara harus 1–5 atau belum tersedia." }
        require(record.pubicHairStage == null || record.pubicHairStage in 1..5) { "Tahap rambut pubis harus 1–5 atau belum tersedia." }
        require(record.breastStage != null || record.pubicHairStage != null) { "Isi setidaknya satu bagian atau kembali tanpa menyimpan." }
        require(!LocalDate.parse(record.localDate).isAfter(today(state.value.profile))) { "Tanggal tidak boleh di masa depan." }
        mutate("tanner_upsert") { it.copy(tannerRecords = it.tannerRecords.filterNot { t -> t.id == record.id } + record) }
    }

    /**
     * A preview only: it runs against the current snapshot without taking the lock or writing.
     */
    fun analyzeImport(candidate: VaultState): ImportRules.Report = ImportRules.analyze(state.value, candidate)

    suspend fun applyImport(candidate: VaultState): Result<ImportRules.Report> = runCatching {
        require(state.value.consent.granted) { "Persetujuan pencatatan diperlukan sebelum impor." }
        val report = ImportRules.analyze(state.value, candidate)
        // The message shown is the first problem the report lists, or a generic one when it lists
        // none.
        require(report.canApply) { report.problems.firstOrNull() ?: "File tidak dapat diimpor." }
        // The merge is made from the locked state. The import commit queues an "import_commit"
        // outbox entry when cloud sync is on.
        mutex.withLock {
            // The report came from an unlocked snapshot, so the merge is made again from the
            // locked state before it is validated.
            val merged = ImportRules.merge(mutableState.value, candidate)
            validate(merged)
            persist(merged, "import_commit"); mutableState.value = merged
        }
        report
    }

    /**
     * Clears the four health lists and keeps the profile, consent and cloud identity. Status
     * becomes PENDING when cloud sync is on, otherwise OFF, and the suppressRestore choice is
     * stored.
     */
    suspend fun wipeHealthData(suppressRestore: Boolean) = mutate("wipe_health") {
        it.copy(
            periods = emptyList(), checkins = emptyList(), symptoms = emptyList(), tannerRecords = emptyList(),
            cloud = it.cloud.copy(status = if (it.cloud.enabled) SyncStatus.PENDING else SyncStatus.OFF, restoreSuppressed = suppressRestore)
        )
    }

    /**
     * If validate or persist throws, nothing is published and the exception reaches the caller.
     * The runCatching wrappers turn it into a failed Result; the other callers rethrow it.
     */
    private suspend fun mutate(operation: String, transform: (VaultState) -> VaultState) = mutex.withLock {
        val next = transform(mutableState.value)
        validate(next)
        persist(next, operation)
        mutableState.value = next
    }

    private suspend fun persist(next: VaultState, operation: String) {
        // Every write encrypts the whole serialized state, not just the changed part.
        val envelope = crypto.encrypt(json.encodeToString(next).encodeToByteArray())
        val cloudOwner = next.cloud.ownerId
        // With cloud sync on, the state write also queues an encrypted outbox entry for upload.
        val outbox = if (next.cloud.enabled && cloudOwner != null) {
            val now = Instant.now(clock)
            // The outbox payload carries only the operation name and time, not the health data.
            val mutation = """{"operation":"$operation","at":"$now"}""".encodeToByteArray()
            val encrypted = crypto.encrypt(mutation)
            // The sequence is the owner's highest stored sequence plus one, so the first entry
            // gets 1. Every caller of persist holds the mutex, so two entries cannot share a
            // number.
            OutboxRecord(UUID.randomUUID().toString(), cloudOwner, (dao.outboxMaxSequence(cloudOwner) ?: 0)+1, now.toString(),
                0, "Pending", null, encrypted.ciphertext, encrypted.nonce, encrypted.keyVersion)
        } else null
        // The state record and the optional outbox entry go to the dao in one call, and the record
        // keeps the current remoteRevision.
        dao.commitStateAndOutbox(record(envelope, "vault_state", "vault", next.cloud.remoteRevision), outbox)
        // The owner id is emitted only after the commit returns, so collectors find the entry
        // already stored.
        if (outbox != null) mutableChanges.tryEmit(outbox.ownerId)
    }

    /**
     * Writes state without queuing an outbox entry. When both an owner and confirmedUpTo are
     * given, applyRemoteAndConfirm stores the state and confirms outbox entries up to that
     * sequence; otherwise a plain upsert.
     */
    private suspend fun persistQuietly(next: VaultState, outboxOwner: String?, confirmedUpTo: Long?) {
        val envelope = crypto.encrypt(json.encodeToString(next).encodeToByteArray())
        val encrypted = record(envelope, "vault_state", "vault", next.cloud.remoteRevision)
        if (outboxOwner != null && confirmedUpTo != null) dao.applyRemoteAndConfirm(encrypted, outboxOwner, confirmedUpTo) else dao.upsert(encrypted)
    }

    suspend fun activateCloud(ownerId: String) = mutex.withLock {
        val current = mutableState.value
        // Returns early if sync is already on for the same owner, so repeated calls queue nothing.
        if (current.cloud.enabled && current.cloud.ownerId == ownerId) return@withLock
        val next = current.copy(cloud = current.cloud.copy(
            enabled = true, ownerId = ownerId, status = SyncStatus.PENDING, restoreSuppressed = false
        ))
        // Because next is enabled with an owner, this persist queues a "cloud_activate" entry.
        persist(next, "cloud_activate"); mutableState.value = next
    }

    suspend fun deactivateCloud() = mutex.withLock {
        val current = mutableState.value
        // The old owner's outbox is parked before sync is switched off; resumeParkedWork reverses
        // this for that owner.
        current.cloud.ownerId?.let { dao.outboxPark(it) }
        val next = current.copy(cloud = current.cloud.copy(enabled = false, ownerId = null, status = SyncStatus.OFF))
        persistQuietly(next, null, null); mutableState.value = next
    }

    suspend fun setTannerSync(granted: Boolean) = mutex.withLock {
        val current = mutableState.value
        // An unchanged choice writes nothing. A change gets a new decisionId and timestamp but,
        // unlike grantConsent, adds no history entry.
        if (current.consent.tannerSyncGranted == granted) return@withLock
        val next = current.copy(consent = current.consent.copy(
            tannerSyncGranted = granted,
            decidedAt = Instant.now(clock).toString(),
            decisionId = UUID.randomUUID().toString()
        ))
        validate(next)
        persist(next, if (granted) "tanner_sync_grant" else "tanner_sync_revoke")
        mutableState.value = next
    }

    suspend fun recordUploaded(ownerId: String, revision: Long, at: String, confirmedUpTo: Long) = mutex.withLock {
        val current = mutableState.value
        // ownerId is used only to confirm outbox entries; the stored cloud ownerId is left
        // unchanged.
        val next = current.copy(cloud = current.cloud.copy(remoteRevision = revision, syncedAt = at, status = SyncStatus.SYNCED))
        persistQuietly(next, ownerId, confirmedUpTo); mutableState.value = next
    }

    suspend fun recordConsentPushed(decisionId: String, granted: Boolean) = mutex.withLock {
        val current = mutableState.value
        val next = current.copy(
            cloud = current.cloud.copy(consentPushedDecisionId = decisionId),
            consent = current.consent.copy(pendingServerRevocation = if (granted) {
                current.consent.pendingServerRevocation
            } else false)
        )
        persistQuietly(next, null, null); mutableState.value = next
    }

    suspend fun applyRemote(remote: VaultState, revision: Long, at: String, includeTanner: Boolean): Result<SyncContract.MergeResult> = runCatching {
        mutex.withLock {
            val current = mutableState.value
            // Without includeTanner, remote Tanner records are dropped before the merge, so the
            // merge sees none from the remote.
            val filteredRemote = if (includeTanner) remote else remote.copy(tannerRecords = emptyList())
            val merged = SyncContract.mergeRemote(current, filteredRemote)
            // Cloud settings come from the local state, not from the merge; only revision,
            // syncedAt and status change. Status becomes CONFLICT when the merge needs review.
            val next = merged.vault.copy(cloud = current.cloud.copy(
                remoteRevision = revision, syncedAt = at, status = if (merged.needsReview) SyncStatus.CONFLICT else SyncStatus.SYNCED
            ))
            validate(next); persistQuietly(next, null, null); mutableState.value = next; merged
        }
    }

    suspend fun markSyncStatus(status: SyncStatus) = mutex.withLock {
        val current = mutableState.value
        // Skips the write when the status is already the same.
        if (current.cloud.status == status) return@withLock
        val next = current.copy(cloud = current.cloud.copy(status = status))
        persistQuietly(next, null, null); mutableState.value = next
    }

    suspend fun pendingMutations(ownerId: String): List<SyncMutation> = dao.outboxForOwner(ownerId).map { it.toMutation() }

    suspend fun pendingUploadCount(ownerId: String): Int = dao.outboxPendingCount(ownerId)

    /**
     * True when outboxForOwner returns any row, whereas pendingUploadCount uses the dao's own
     * count query.
     */
    suspend fun hasUnsentWork(ownerId: String): Boolean = dao.outboxForOwner(ownerId).isNotEmpty()

    suspend fun resumeParkedWork(ownerId: String) {
        dao.outboxResume(ownerId)
    }

    /**
     * Decrypts the stored envelope, decodes the bytes as UTF-8, parses the JSON and then migrates
     * the result to the current shape.
     */
    private fun decode(record: EncryptedRecord) = VaultMigration.migrate(json.decodeFromString<VaultState>(
        crypto.decrypt(CipherEnvelope(record.ciphertext, record.nonce, record.keyVersion)).decodeToString()
    ))

    private fun record(envelope: CipherEnvelope, id: String, type: String, revision: Long) = EncryptedRecord(
        id, type, envelope.ciphertext, envelope.nonce, envelope.keyVersion, revision
    )

    /**
     * A failure throws IllegalArgumentException, which the runCatching callers return as a failed
     * Result.
     */
    private fun requireWritable() = require(state.value.consent.granted) { "Persetujuan pencatatan belum aktif." }

    /**
     * Checks the whole state, not just the change. Cycle length is 15–90 and period length 1–14,
     * each when set. Check-ins must be unique per period and date, symptoms per date including
     * deleted ones, and Tanner stages must be 1–5 or null.
     */
    private fun validate(candidate: VaultState) {
        require(candidate.profile.cycleLength == null || candidate.profile.cycleLength in 15..90)
        require(candidate.profile.periodLength == null || candidate.profile.periodLength in 1..14)
        PeriodRules.validateSequence(candidate.periods)
        require(candidate.checkins.distinctBy { it.periodId to it.date }.size == candidate.checkins.size)
        require(candidate.symptoms.distinctBy { it.date }.size == candidate.symptoms.size)
        candidate.tannerRecords.forEach { require(it.breastStage == null || it.breastStage in 1..5) ; require(it.pubicHairStage == null || it.pubicHairStage in 1..5) }
    }

    /**
     * Today is the calendar date in the profile's timezone. A clock at 20:00 UTC with a UTC+7 zone
     * already gives the next day, and an unknown zone id makes ZoneId.of throw.
     */
    private fun today(profile: Profile): LocalDate = LocalDate.now(clock.withZone(ZoneId.of(profile.timezone)))
    companion object { private val bloodFlows = setOf(FlowLevel.SPOTTING, FlowLevel.LIGHT, FlowLevel.MEDIUM, FlowLevel.HEAVY) }
}
