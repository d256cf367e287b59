/*
 * Holds the Base64 ciphertext and GCM nonce, plus a key version that defaults to 1.
 */
package id.dorlevex.app.security

data class CipherEnvelope(val ciphertext: String, val nonce: String, val keyVersion: Int = 1)
