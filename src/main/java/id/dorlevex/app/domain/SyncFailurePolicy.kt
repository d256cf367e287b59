/*
 * Turns a server error code and HTTP status into a failure kind and computes a capped retry delay;
 * only Network counts as retryable.
 */
package id.dorlevex.app.domain

/** Classifies a sync failure and computes the retry backoff. */
object SyncFailurePolicy {
    /**
     * Branches run in order, so a listed code wins over the status; a null code with status 503
     * reaches the status checks and gives Network.
     */
    fun classify(code: String?, status: Int): SyncFailureKind = when {
        code == null && status == 0 -> SyncFailureKind.Network
        code == "OFFLINE" -> SyncFailureKind.Network
        code in setOf("REFRESH_INVALID", "SESSION_REPLAY", "AUTH_REQUIRED", "SESSION_INVALID") ->
            SyncFailureKind.SessionExpired

        code == "REVISION_CONFLICT" -> SyncFailureKind.Conflict
        code in setOf("CONSENT_REQUIRED", "TANNER_CONSENT_REQUIRED", "ACCOUNT_UNAVAILABLE",
            "ACCOUNT_RESTRICTED") -> SyncFailureKind.ConsentRevoked

        code in setOf("TANNER_SYNC_DISABLED", "PAYLOAD_TOO_LARGE", "PAYLOAD_QUARANTINED",
            "INVALID_REQUEST") -> SyncFailureKind.Validation

        code in setOf("OVERLAP", "INVALID_DATE", "DUPLICATE_CHECKIN", "DUPLICATE_SYMPTOM",
            "DUPLICATE_TANNER", "DUPLICATE_TANNER_DATE") -> SyncFailureKind.Validation

        status in 500..599 -> SyncFailureKind.Network
        status == 429 -> SyncFailureKind.Network
        status == 0 -> SyncFailureKind.Network
        else -> SyncFailureKind.Permanent
    }

    fun isRetryable(kind: SyncFailureKind): Boolean = kind == SyncFailureKind.Network

    /** Exponential backoff: 2s,4s,…,cap, with up to 1s jitter. [attempt] is the retry count. */
    fun backoffMillis(attempt: Int, jitter: Long = 0): Long {
        // Attempt is clamped to 0..10: attempt 3 gives 2000 shl 3 = 16,000 ms, and attempt 10
        // gives 2,048,000 ms before the cap.
        val base = 2_000L.shl(attempt.coerceIn(0, 10))
        val capped = base.coerceAtMost(15 * 60_000L)
        // Jitter is clamped to 0..1000 ms, and the final clamp means a delay already at the cap
        // gets no jitter.
        return (capped + jitter.coerceIn(0, 1_000)).coerceAtMost(900_000L)
    }
}
