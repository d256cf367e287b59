package id.dorlevex.app.domain

/**
 * Derives the one UI state from account, connectivity, queue and blocker facts.
 * Precedence lets a session or rejection blocker mask transport chatter.
 */
object SyncStatusRules {
    fun derive(
        cloudEnabled: Boolean,
        pendingRevocation: Boolean,
        revocationSentAt: String?,
        pending: Int,
        online: Boolean,
        syncing: Boolean,
        needsSignIn: String?,
        conflicts: Int,
        rejectedReason: String?,
        lastSyncedAt: String?,
    ): SyncUiState = when {
        !cloudEnabled -> SyncUiState.CloudOff
        // Shown only until the revocation is sent, so this state always receives null.
        pendingRevocation && revocationSentAt == null -> SyncUiState.RevocationPending(revocationSentAt)
        needsSignIn != null -> SyncUiState.NeedsSignIn(needsSignIn)
        rejectedReason != null -> SyncUiState.Rejected(rejectedReason)
        conflicts > 0 -> SyncUiState.NeedsConflictReview(conflicts)
        // Shown while a sync runs even if pending is 0 or the device is offline.
        syncing -> SyncUiState.Syncing(pending)
        pending > 0 && !online -> SyncUiState.WaitingForConnection(pending)
        pending > 0 -> SyncUiState.Syncing(pending)
        else -> SyncUiState.Synced(lastSyncedAt)
    }
}
