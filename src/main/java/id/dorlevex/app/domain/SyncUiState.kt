package id.dorlevex.app.domain

/**
 * The sync status surfaced to the user.
 */
sealed interface SyncUiState {
    /**
     * A data object gives one shared instance with equality and a readable toString, since this
     * state carries no fields.
     */
    data object CloudOff : SyncUiState
    data class Synced(val at: String?) : SyncUiState
    data class Syncing(val pending: Int) : SyncUiState
    data class NeedsSignIn(val reason: String) : SyncUiState
    data class NeedsConflictReview(val conflicts: Int) : SyncUiState
    data class RevocationPending(val since: String?) : SyncUiState
    data class Rejected(val reason: String) : SyncUiState

    /**
     * Changes are pending upload and waiting until a connection is available.
     */
    data class WaitingForConnection(val pending: Int) : SyncUiState
}
