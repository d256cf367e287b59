package id.dorlevex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import id.dorlevex.app.domain.MutationState
import id.dorlevex.app.domain.SyncMutation

/**
 * Queued mutation row in encrypted form. [toMutation] converts it to a sync-domain entry
 * without the encrypted fields.
 */
@Entity(tableName = "sync_outbox")
data class OutboxRecord(
    @PrimaryKey val id: String,
    val ownerId: String,
    val sequence: Long,
    val createdAt: String,
    val attempts: Int,
    val state: String,
    val lastError: String?,
    val ciphertext: String,
    val nonce: String,
    val keyVersion: Int,
) {
    /**
     * Drops ciphertext, nonce and keyVersion. Enum valueOf is case-sensitive, so a stored state
     * that differs from a constant name only in letter case also reads as Pending.
     */
    fun toMutation(): SyncMutation = SyncMutation(
        id = id,
        ownerId = ownerId,
        sequence = sequence,
        createdAt = createdAt,
        attempts = attempts,
        // Unknown stored states fall back to Pending.
        state = runCatching { MutationState.valueOf(state) }.getOrDefault(MutationState.Pending),
        lastError = lastError,
    )
}
