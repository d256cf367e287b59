package id.dorlevex.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Encrypted form of a stored record, with its nonce, key version and revision.
 */
@Entity(tableName = "encrypted_records")
data class EncryptedRecord(
    @PrimaryKey val id: String,
    val recordType: String,
    val ciphertext: String,
    val nonce: String,
    val keyVersion: Int,
    val revision: Long,
    val updatedAt: String = Instant.now().toString(),
)
