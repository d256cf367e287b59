package id.dorlevex.app.domain

/**
 * Unique-work and retry policy for the sync engine, kept as pure logic.
 */
object SyncWorkPolicy {
    /** Base unique work name. */
    const val UNIQUE_WORK_NAME = "dorlevex-sync"

    /** Maximum mutations drained per run, so a run stays bounded. */
    const val BATCH_LIMIT = 50

    /** Attempts before a batch is no longer retried. */
    const val MAX_ATTEMPTS = 8

    /**
     * Account-scoped work identity, so one account's sync work does not
     * replace another account's.
     */
    fun uniqueWorkName(ownerId: String): String = "$UNIQUE_WORK_NAME:$ownerId"

    /**
     * Runs only when ownerId is the signed-in account and that owner has pending mutations. A null
     * signedInOwnerId never equals a String, so a signed-out state always returns false, and work
     * for a different account does not run.
     */
    fun shouldRun(
        queue: List<SyncMutation>,
        ownerId: String,
        signedInOwnerId: String?,
    ): Boolean = signedInOwnerId == ownerId && SyncOutbox.pendingCount(queue, ownerId) > 0

    /**
     * New edits may be written while a run is in flight; the worker then
     * performs another pass while mutations remain pending.
     */
    fun needsAnotherPass(queue: List<SyncMutation>, ownerId: String): Boolean =
        SyncOutbox.pendingCount(queue, ownerId) > 0

    /**
     * Every sync trigger is network-bound.
     */
    fun requiresNetwork(trigger: SyncTrigger): Boolean = true
}
