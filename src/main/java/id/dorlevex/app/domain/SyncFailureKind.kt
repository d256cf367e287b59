package id.dorlevex.app.domain

/** How a sync failure is handled: only Network is retried. */
enum class SyncFailureKind { Network, SessionExpired, Conflict, ConsentRevoked, Validation, Permanent }
