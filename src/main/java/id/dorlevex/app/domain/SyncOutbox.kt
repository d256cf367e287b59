package id.dorlevex.app.domain

/**
 * A tiny, deterministic FIFO outbox. Ordered per account by [SyncMutation.sequence].
 * Failures are classified: retryable ones stay pending until the attempt limit parks them;
 * all others mark the mutation as rejected.
 */
object SyncOutbox {
    fun enqueue(queue: List<SyncMutation>, mutation: SyncMutation): List<SyncMutation> =
        queue + mutation

    /**
     * Per-owner sequence that starts at 1 for an empty queue. Once confirm removes every item for
     * an owner, numbering restarts at 1.
     */
    fun nextSequence(queue: List<SyncMutation>, ownerId: String): Long =
        (queue.filter { it.ownerId == ownerId }.maxOfOrNull { it.sequence } ?: 0L) + 1L

    fun forOwner(queue: List<SyncMutation>, ownerId: String): List<SyncMutation> =
        queue.filter { it.ownerId == ownerId }

    /** The next send attempt for one account, if any work is pending. */
    fun next(queue: List<SyncMutation>, ownerId: String): SyncMutation? =
        queue.filter { it.ownerId == ownerId && it.state == MutationState.Pending }
            .minByOrNull { it.sequence }

    fun pendingCount(queue: List<SyncMutation>, ownerId: String): Int =
        queue.count { it.ownerId == ownerId && it.state == MutationState.Pending }

    fun confirm(queue: List<SyncMutation>, mutationId: String): List<SyncMutation> {
        val target = queue.firstOrNull { it.id == mutationId } ?: return queue
        // Drops the target and every lower-sequence mutation of that owner in any state, including
        // Rejected and Parked. An unknown id leaves the queue unchanged.
        return queue.filterNot { it.ownerId == target.ownerId && it.sequence <= target.sequence }
    }

    fun fail(
        queue: List<SyncMutation>,
        mutationId: String,
        kind: SyncFailureKind,
        error: String?,
    ): List<SyncMutation> = queue.map { m ->
        if (m.id != mutationId) return@map m
        // Counted on every failure, including non-retryable ones that go straight to Rejected.
        val attempts = m.attempts + 1
        val state = when {
            !SyncFailurePolicy.isRetryable(kind) -> MutationState.Rejected
            // The eighth retryable failure parks the mutation. next() skips it until resume.
            attempts >= SyncWorkPolicy.MAX_ATTEMPTS -> MutationState.Parked
            else -> MutationState.Pending
        }
        m.copy(attempts = attempts, state = state, lastError = error)
    }

    /** Park (not delete) every pending mutation for an account — the sign-out policy. */
    fun park(queue: List<SyncMutation>, ownerId: String): List<SyncMutation> =
        queue.map {
            // Only Pending is parked, so Rejected items keep their state.
            if (it.ownerId == ownerId && it.state == MutationState.Pending) {
                it.copy(state = MutationState.Parked)
            } else {
                it
            }
        }

    /** Return parked work for the same account to pending. */
    fun resume(queue: List<SyncMutation>, ownerId: String): List<SyncMutation> =
        queue.map {
            if (it.ownerId == ownerId && it.state == MutationState.Parked) {
                it.copy(state = MutationState.Pending)
            } else {
                it
            }
        }

    /** On explicit sign-out: park pending work. */
    fun onSignOut(queue: List<SyncMutation>, ownerId: String): List<SyncMutation> =
        park(queue, ownerId)

    /**
     * Counts every state, unlike pendingCount, so Rejected and Parked items count as unsent.
     */
    fun hasUnsentWork(queue: List<SyncMutation>, ownerId: String): Boolean =
        queue.any { it.ownerId == ownerId }
}
