/*
 * Encrypts vault bytes with an AES-256/GCM key and derives PIN digests with a separate HMAC-SHA256
 * key. Both keys live in the Android Keystore and are generated on first use under fixed aliases.
 * encrypt lets the cipher choose the IV and returns it as the envelope nonce, and decrypt needs
 * that same nonce to rebuild the GCM parameters. pinDigest stretches the PIN with PBKDF2 and then
 * runs an HMAC over the result with the device key, so the digest can only be reproduced with that
 * key.
 */
package id.dorlevex.app.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

class CryptoManager : VaultCipher {
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun aesKey(): SecretKey {
        val alias = "dorlevex_vault_aes_v1"
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return generator.generateKey()
    }

    override fun encrypt(plain: ByteArray): CipherEnvelope {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the Keystore generates a fresh random one on each call.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        return CipherEnvelope(
            ciphertext = Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP),
            nonce = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
        )
    }

    override fun decrypt(envelope: CipherEnvelope): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits, and doFinal throws if the tag does not verify.
        cipher.init(Cipher.DECRYPT_MODE, aesKey(), GCMParameterSpec(128, Base64.decode(envelope.nonce, Base64.NO_WRAP)))
        return cipher.doFinal(Base64.decode(envelope.ciphertext, Base64.NO_WRAP))
    }

    fun pinDigest(pin: CharArray, salt: ByteArray): String {
        val spec = PBEKeySpec(pin, salt, 120_000, 256)
        val stretched = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Zeroes the caller's array after derivation, so the caller cannot reuse the PIN once this
        // returns.
        pin.fill('\u0000')
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(hmacKey())
        val digest = mac.doFinal(stretched)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    private fun hmacKey(): SecretKey {
        val alias = "dorlevex_pin_hmac_v1"
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY).build())
        return generator.generateKey()
    }
}
