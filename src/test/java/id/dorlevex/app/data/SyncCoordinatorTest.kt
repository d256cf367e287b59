/*
 * Runs SyncCoordinator passes over a real Room DAO and repository. The cloud is scripted: it
 * returns preset consent, upload and download answers and logs each call in order. Each test sets
 * what the cloud will answer and runs a pass through the pass helper. It then checks the call log,
 * the pass result's attached, blocked and moreWork flags, the repository's cloud status and the
 * outbox for owner-1. The helper enables cloud only on the first pass of a test, so later passes
 * reuse that state and the same queue.
 */
package id.dorlevex.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import id.dorlevex.app.domain.MutationState
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.Profile
import id.dorlevex.app.domain.SyncFailureKind
import id.dorlevex.app.domain.SyncStatus
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.security.CryptoManager
import id.dorlevex.app.security.SessionSource
import id.dorlevex.app.security.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cloud that answers as told and records what the pass asked of it. */
private class ScriptedCloud : VaultTransport {
    /**
     * Entries are "consent:<scope>", "upload@<baseRevision>" and "download", in the order the pass
     * made the calls.
     */
    val calls = mutableListOf<String>()
    var upload: UploadOutcome = UploadOutcome.Uploaded(1, tannerSynced = false)
    /**
     * The default download answer is Blocked. Tests that need a cloud copy to arrive set a
     * Downloaded answer instead.
     */
    var download: DownloadOutcome? = DownloadOutcome.Blocked(SyncFailureKind.Validation, "EMPTY_VAULT", "")
    var consentAccepted = true

    /**
     * Returns whatever outcome is set at the moment of the call and records the call after reading
     * it.
     */
    override suspend fun download() = download.also { calls += "download" }
    override suspend fun upload(baseRevision: Long, operationId: String, vault: VaultState, includeTanner: Boolean) =
        upload.also { calls += "upload@$baseRevision" }
    override suspend fun putConsent(scope: String, version: String, granted: Boolean, decisionId: String) =
        consentAccepted.also { calls += "consent:$scope" }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncCoordinatorTest {
    private val cloud = ScriptedCloud()
    private val dao = VaultDatabase.create(ApplicationProvider.getApplicationContext()).vaultDao()
    /**
     * No clock is passed here, unlike in CycleRepositoryTest, so the repository uses its default.
     */
    private val repository = CycleRepository(dao, CryptoManager())

    /** Onboarded with consent and bound to owner-1, which queues one outbox entry. */
    private fun pass(signedInAs: String = "owner-1"): Pair<SyncCoordinator, SyncPassResult> = runBlocking {
        // Onboarding and activateCloud run only while cloud is still off, so a second pass in one
        // test does not queue another entry.
        if (!repository.state.value.cloud.enabled) {
            repository.updateOnboarding(Profile(), consentGranted = true, complete = true)
            repository.activateCloud("owner-1")
        }
        val session = object : SessionSource { override fun load() = SessionStore.Session(signedInAs, "refresh", null, null, true) }
        // A new coordinator is built on every pass. The cloud, DAO and repository stay the same
        // across passes, so call logs and queue state carry over.
        val coordinator = SyncCoordinator(repository, dao, cloud, session)
        coordinator to coordinator.runPass()
    }

    private fun queue() = runBlocking { repository.pendingMutations("owner-1") }

    /**
     * The first pass sends consent for both scopes before uploading at base revision 0. The second
     * pass only downloads, so neither the consent decisions nor the uploaded entry are sent again.
     */
    @Test
    fun consentGoesFirstForBothScopesAndOnlyOncePerDecision() {
        val (coordinator, first) = pass()
        assertEquals(listOf("consent:health_recording", "consent:tanner_sync", "upload@0", "download"), cloud.calls)
        assertTrue(first.attached && !first.blocked)
        assertEquals(SyncStatus.SYNCED, repository.state.value.cloud.status)
        cloud.calls.clear()
        runBlocking { coordinator.runPass() }
        assertEquals(listOf("download"), cloud.calls)
    }

    /**
     * When the cloud refuses consent, the pass is blocked before any upload and the status turns
     * to ERROR.
     */
    @Test
    fun refusedConsentPushUploadsNothing() {
        cloud.consentAccepted = false
        val (_, result) = pass()
        assertTrue(result.blocked)
        assertFalse(cloud.calls.any { it.startsWith("upload") })
        assertEquals(SyncStatus.ERROR, repository.state.value.cloud.status)
    }

    /**
     * On a conflict at remote revision 4, the pass downloads the cloud copy. The local periods
     * become exactly the remote one, the revision is recorded, and the queued entry is marked
     * Rejected rather than retried.
     */
    @Test
    fun conflictPullsTheCloudCopyAndStopsTheLoop() {
        val remote = PeriodRecord(start = "2026-01-01", end = "2026-01-05")
        cloud.upload = UploadOutcome.Conflict(remoteRevision = 4)
        cloud.download = DownloadOutcome.Downloaded("owner-1", VaultState(periods = listOf(remote)), revision = 4)
        val (_, result) = pass()
        assertTrue(result.blocked && !result.moreWork)
        assertEquals(listOf(remote.id), repository.state.value.periods.map { it.id })
        assertEquals(4, repository.state.value.cloud.remoteRevision)
        assertEquals(MutationState.Rejected, queue().single().state)
    }

    /**
     * A network failure leaves the entry Pending with one attempt counted and the status PENDING.
     * moreWork asks for another pass.
     */
    @Test
    fun networkFailureKeepsTheChangePendingAndAsksForAnotherPass() {
        cloud.upload = UploadOutcome.Retry(SyncFailureKind.Network, "offline")
        val (_, result) = pass()
        assertTrue(result.moreWork && !result.blocked)
        assertEquals(SyncStatus.PENDING, repository.state.value.cloud.status)
        assertEquals(MutationState.Pending to 1, queue().single().let { it.state to it.attempts })
    }

    /**
     * An expired session gets the same Retry outcome as a network failure, but it blocks with no
     * more work and the status goes to ERROR instead of PENDING.
     */
    @Test
    fun expiredSessionBlocksUntilSignIn() {
        cloud.upload = UploadOutcome.Retry(SyncFailureKind.SessionExpired, "expired")
        val (_, result) = pass()
        assertTrue(result.blocked && !result.moreWork)
        assertEquals(SyncStatus.ERROR, repository.state.value.cloud.status)
    }

    /**
     * Signed in as owner-2 while the vault is bound to owner-1, the pass makes no cloud call at
     * all.
     */
    @Test
    fun anotherAccountIsNeitherPushedToNorMergedFrom() {
        val (_, result) = pass(signedInAs = "owner-2")
        assertTrue(result.blocked)
        assertTrue(cloud.calls.isEmpty())

        // This pass is signed in as owner-1 but downloads a vault owned by owner-2. That copy must
        // not be merged, so the periods stay empty.
        cloud.download = DownloadOutcome.Downloaded("owner-2", VaultState(periods = listOf(PeriodRecord(start = "2026-01-01"))), revision = 9)
        pass()
        assertTrue(repository.state.value.periods.isEmpty())
        assertEquals(SyncStatus.ERROR, repository.state.value.cloud.status)
    }
}
