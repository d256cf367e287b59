package id.dorlevex.app.data

/**
 * Encrypted form of a stored record, with its nonce, key version and revision.
 */
data class EncryptedRecord(
    val id: String,
    val recordType: String,
    val ciphertext: String,
    val nonce: String,
    val keyVersion: Int,
    val revision: Long,
)
