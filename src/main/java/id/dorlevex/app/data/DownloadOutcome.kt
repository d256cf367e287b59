/*
 * Models the three ways a download can end: a vault with its revision and a nullable owner id, or
 * one of two failure results, of which only Blocked carries a code.
 */
package id.dorlevex.app.data

import id.dorlevex.app.domain.SyncFailureKind
import id.dorlevex.app.domain.VaultState

/**
 * Outcome of a download.
 */
sealed interface DownloadOutcome {
    data class Downloaded(
        val ownerId: String?,
        val vault: VaultState,
        val revision: Long,
    ) : DownloadOutcome

    data class Retry(val kind: SyncFailureKind, val message: String) : DownloadOutcome

    data class Blocked(
        val kind: SyncFailureKind,
        val code: String,
        val message: String,
    ) : DownloadOutcome
}
