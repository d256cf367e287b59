/*
 * Results an upload can report: an accepted revision, a conflict whose remote revision may be
 * unknown, a blocked failure with a code, or a retryable failure.
 */
package id.dorlevex.app.data

import id.dorlevex.app.domain.SyncFailureKind

sealed interface UploadOutcome {
    data class Uploaded(
        val revision: Long,
        val tannerSynced: Boolean,
    ) : UploadOutcome

    data class Conflict(val remoteRevision: Long?) : UploadOutcome

    data class Blocked(
        val kind: SyncFailureKind,
        val code: String,
        val message: String,
    ) : UploadOutcome

    data class Retry(
        val kind: SyncFailureKind,
        val message: String,
    ) : UploadOutcome
}
