package id.dorlevex.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
interface VaultDao {
    @Upsert
    suspend fun upsert(record: EncryptedRecord)

    @Upsert
    suspend fun upsertAll(records: List<EncryptedRecord>)

    @Upsert
    suspend fun outboxUpsert(record: OutboxRecord)

    /**
     * Stores the encrypted state and, when given, its outbox entry.
     */
    @Transaction
    suspend fun commitStateAndOutbox(
        state: EncryptedRecord,
        mutation: OutboxRecord?,
    ) {
        // @Transaction makes the state and its outbox entry commit together; a failure rolls back
        // both.
        upsert(state)
        mutation?.let { outboxUpsert(it) }
    }

    /**
     * Stores the server state, then deletes the owner's outbox entries up to
     * [confirmedUpTo].
     */
    @Transaction
    suspend fun applyRemoteAndConfirm(
        state: EncryptedRecord,
        ownerId: String,
        confirmedUpTo: Long,
    ) {
        // Both writes share one transaction, so outbox entries are never deleted unless the server
        // state is stored too.
        upsert(state)
        outboxDeleteUpTo(ownerId, confirmedUpTo)
    }

    @Query("SELECT * FROM encrypted_records WHERE id = :id")
    suspend fun get(id: String): EncryptedRecord?

    @Query("SELECT * FROM encrypted_records WHERE recordType = :type ORDER BY updatedAt")
    suspend fun getByType(type: String): List<EncryptedRecord>

    @Query(
        "SELECT * FROM sync_outbox WHERE ownerId = :ownerId " +
            "ORDER BY sequence",
    )
    /**
     * Ordering by sequence gives the order in which the entries are replayed.
     */
    suspend fun outboxForOwner(ownerId: String): List<OutboxRecord>

    /**
     * Returns null when the owner has no outbox entries, since MAX over no rows is NULL.
     */
    @Query("SELECT MAX(sequence) FROM sync_outbox WHERE ownerId = :ownerId")
    suspend fun outboxMaxSequence(ownerId: String): Long?

    /** Counts the owner's outbox entries that are not committed. */
    @Query(
        "SELECT COUNT(*) FROM sync_outbox " +
            "WHERE ownerId = :ownerId AND state != 'committed'",
    )
    /**
     * Paused and pending entries both count; only 'committed' rows are left out.
     */
    suspend fun outboxPendingCount(ownerId: String): Int

    /**
     * Records the retry state for one outbox entry.
     */
    @Query(
        "UPDATE sync_outbox SET attempts = :attempts, state = :state, " +
            "lastError = :lastError WHERE id = :id",
    )
    suspend fun outboxUpdate(
        id: String,
        attempts: Int,
        state: String,
        lastError: String?,
    )

    /**
     * Pauses every outbox entry of the owner without deleting it.
     */
    @Query("UPDATE sync_outbox SET state = 'paused' WHERE ownerId = :ownerId")
    suspend fun outboxPark(ownerId: String)

    @Query(
        "UPDATE sync_outbox SET state = 'pending', lastError = NULL " +
            "WHERE ownerId = :ownerId",
    )
    /**
     * Sets every entry of the owner back to 'pending' and clears lastError, whatever its current
     * state.
     */
    suspend fun outboxResume(ownerId: String)

    /** Deletes the owner's entries up to and including [sequence]. */
    @Query(
        "DELETE FROM sync_outbox WHERE ownerId = :ownerId " +
            "AND sequence <= :sequence",
    )
    /**
     * The bound is inclusive; a sequence below every entry deletes nothing.
     */
    suspend fun outboxDeleteUpTo(
        ownerId: String,
        sequence: Long,
    )

    /**
     * Only encrypted_records is emptied; sync_outbox rows are kept.
     */
    @Query("DELETE FROM encrypted_records")
    suspend fun clearAll()
}
