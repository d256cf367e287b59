package id.dorlevex.app.data

import id.dorlevex.app.domain.SyncContract
import id.dorlevex.app.domain.SyncFailureKind
import id.dorlevex.app.domain.SyncMutation
import id.dorlevex.app.domain.SyncOutbox
import id.dorlevex.app.domain.SyncStatus
import id.dorlevex.app.domain.SyncWorkPolicy
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.security.SessionSource
import java.time.Clock
import java.time.Instant

/**
 * Drives one sync pass: pushes this device's consent decision, uploads the next
 * pending outbox mutation, then downloads and merges the remote vault.
 */
class SyncCoordinator(
    private val repository: CycleRepository,
    private val dao: VaultDao,
    private val transport: VaultTransport,
    private val sessionStore: SessionSource,
    private val clock: Clock = Clock.systemUTC(),
) : SyncRunner {

    override suspend fun runPass(): SyncPassResult {
        val session = sessionStore.load() ?: return stop(SyncStatus.ERROR)
        val vault = repository.state.value
        val ownerId = vault.cloud.ownerId
        if (!vault.cloud.enabled || ownerId == null) {
            // Cloud backup is off locally: report it and stop.
            repository.markSyncStatus(SyncStatus.OFF)
            return SyncPassResult(attached = false, pending = 0, moreWork = false, blocked = false)
        }

        // The signed-in session must belong to the owner the vault is bound to;
        // otherwise refuse to push or pull anything.
        if (ownerId != session.ownerId) {
            return stop(SyncStatus.ERROR)
        }

        // Make the cloud hold this device's consent decision before anything is uploaded.
        if (!pushConsent(vault, vault.consent.tannerSyncGranted)) {
            return stop(SyncStatus.ERROR)
        }

        // Without granted consent nothing is synced.
        if (!vault.consent.granted) {
            return stop(SyncStatus.ERROR)
        }
        val includeTanner = vault.consent.tannerSyncGranted
        var uploaded = false

        val queue = repository.pendingMutations(ownerId)
        // At most one outbox mutation is uploaded per pass; needsAnotherPass below tells the
        // caller whether to run again.
        val head = SyncOutbox.next(queue, ownerId)
        if (head != null) {
            repository.markSyncStatus(SyncStatus.SYNCING)
            // The upload is based on the last known remote revision; Conflict means the remote
            // moved past it.
            when (val outcome = transport.upload(vault.cloud.remoteRevision, head.id, vault, includeTanner)) {
                is UploadOutcome.Uploaded -> {
                    // Instant.toString gives an ISO-8601 UTC timestamp.
                    val now = Instant.now(clock).toString()
                    repository.recordUploaded(ownerId, outcome.revision, now, head.sequence)
                    uploaded = true
                }
                is UploadOutcome.Conflict -> {
                    recordFailure(queue, head, SyncFailureKind.Conflict, "REVISION_CONFLICT")
                    // Pull so the next pass uploads against the newer remote. The pass is blocked
                    // so the caller does not loop on the conflict.
                    pull(ownerId, includeTanner)
                    val pending = repository.pendingUploadCount(ownerId)
                    return SyncPassResult(uploaded, pending, moreWork = false, blocked = true)
                }
                is UploadOutcome.Retry -> {
                    recordFailure(queue, head, outcome.kind, outcome.message)
                    val expired = outcome.kind == SyncFailureKind.SessionExpired
                    repository.markSyncStatus(if (expired) SyncStatus.ERROR else SyncStatus.PENDING)
                    val pending = repository.pendingUploadCount(ownerId)
                    // A retryable failure asks for another pass. An expired session cannot succeed
                    // until sign-in, so it blocks instead.
                    return SyncPassResult(uploaded, pending, moreWork = !expired, blocked = expired)
                }
                is UploadOutcome.Blocked -> {
                    recordFailure(queue, head, outcome.kind, outcome.code)
                    repository.markSyncStatus(SyncStatus.ERROR)
                    val pending = repository.pendingUploadCount(ownerId)
                    return SyncPassResult(uploaded, pending, moreWork = false, blocked = true)
                }
            }
        }

        val pulled = pull(ownerId, includeTanner)
        val remaining = repository.pendingMutations(ownerId)
        val pending = SyncOutbox.pendingCount(remaining, ownerId)
        // SYNCED is set only when nothing is pending and the pull succeeded. Otherwise the status
        // stays as pull or the upload left it.
        if (pending == 0 && pulled) repository.markSyncStatus(SyncStatus.SYNCED)
        val moreWork = SyncWorkPolicy.needsAnotherPass(remaining, ownerId)
        return SyncPassResult(uploaded, pending, moreWork, false)
    }

    /**
     * Tell the cloud this device's consent policy. Idempotent per decision: a
     * decision already pushed is skipped. Both scopes are sent and the decision is
     * recorded only once both have landed.
     */
    private suspend fun pushConsent(vault: VaultState, includeTanner: Boolean): Boolean {
        val decisionId = vault.consent.decisionId
            ?: return true // no decision yet — nothing to acknowledge
        if (vault.cloud.consentPushedDecisionId == decisionId) return true

        val health = transport.putConsent(
            SyncContract.HEALTH_SCOPE,
            vault.consent.version,
            vault.consent.granted,
            decisionId,
        )
        // Health consent goes first and Tanner consent is sent only after it lands. The decision
        // is recorded only after both land, so a partial push is resent in full on the next pass.
        if (!health) return false
        val tannerSync = transport.putConsent(
            SyncContract.TANNER_SCOPE,
            vault.consent.version,
            includeTanner,
            decisionId,
        )
        if (!tannerSync) return false

        repository.recordConsentPushed(decisionId, vault.consent.granted)
        return true
    }

    /** Fetch the remote vault and merge it locally. True on success; an empty remote vault counts as success. */
    private suspend fun pull(ownerId: String, includeTanner: Boolean): Boolean =
        when (val download = transport.download()) {
            is DownloadOutcome.Downloaded -> {
                val remoteOwner = download.ownerId
                // A remote vault with no owner is merged; only a different owner is refused.
                if (remoteOwner != null && remoteOwner != ownerId) {
                    // Never merge another account's history into local.
                    repository.markSyncStatus(SyncStatus.ERROR)
                    false
                } else {
                    val now = Instant.now(clock).toString()
                    // A merge that fails marks the status as an error, as a refused download does.
                    repository.applyRemote(download.vault, download.revision, now, includeTanner)
                        .onFailure { repository.markSyncStatus(SyncStatus.ERROR) }.isSuccess
                }
            }
            is DownloadOutcome.Blocked -> {
                // A remote with no vault yet counts as a successful pull, so a first device can
                // still reach SYNCED.
                if (download.code == "EMPTY_VAULT") {
                    true
                } else {
                    repository.markSyncStatus(SyncStatus.ERROR)
                    false
                }
            }
            is DownloadOutcome.Retry -> {
                repository.markSyncStatus(SyncStatus.PENDING)
                false
            }
            null -> false
        }

    private suspend fun recordFailure(
        queue: List<SyncMutation>,
        mutation: SyncMutation,
        kind: SyncFailureKind,
        error: String,
    ) {
        // Only the failed head's row is written back; if fail drops that id, nothing is written.
        val updated = SyncOutbox.fail(queue, mutation.id, kind, error).firstOrNull { it.id == mutation.id }
            ?: return
        dao.outboxUpdate(
            id = updated.id,
            attempts = updated.attempts,
            state = updated.state.name,
            lastError = updated.lastError,
        )
    }

    private suspend fun stop(status: SyncStatus): SyncPassResult {
        repository.markSyncStatus(status)
        val ownerId = repository.state.value.cloud.ownerId
        // Owner is read again from state; with no owner the pending count is 0.
        val pending = if (ownerId == null) 0 else repository.pendingUploadCount(ownerId)
        return SyncPassResult(attached = false, pending = pending, moreWork = false, blocked = true)
    }
}
