package id.dorlevex.app.security

/**
 * Abstraksi enkripsi/dekripsi data vault.
 */
interface VaultCipher {
    /**
     * The returned envelope carries ciphertext with its nonce and key version.
     */
    fun encrypt(plain: ByteArray): CipherEnvelope
    fun decrypt(envelope: CipherEnvelope): ByteArray
}
