package id.dorlevex.app.security

import android.content.Context
import android.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Penyimpanan sesi cloud: refresh token disimpan terenkripsi di
 * SharedPreferences. Access token hanya disimpan di memori.
 */
class SessionStore(context: Context, private val crypto: CryptoManager) : SessionSource {

    /**
     * Decrypted view of the stored session handed to callers; it carries no access token, which
     * lives only in accessToken.
     */
    data class Session(
        val ownerId: String,
        val refreshToken: String,
        val username: String?,
        val email: String?,
        val emailVerified: Boolean,
    )

    /**
     * JSON shape inside the encrypted blob; the defaults let payloads that lack the optional
     * fields still decode.
     */
    @Serializable
    private data class Payload(
        val ownerId: String,
        val refreshToken: String,
        val username: String? = null,
        val email: String? = null,
        val emailVerified: Boolean = false,
    )

    private val prefs = context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets a blob with extra fields decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Access token terakhir dari respons login — memori saja. */
    @Volatile var accessToken: String? = null
        private set

    /** Pemberitahuan dari backend; dihapus saat sesi disimpan atau dibersihkan. */
    @Volatile var backendNotice: String? = null

    /**
     * Decrypts and parses the whole blob on every call, so it returns false when the blob is
     * missing or cannot be decrypted or parsed.
     */
    fun isSignedIn(): Boolean = load() != null

    override fun load(): Session? {
        // Both blob and nonce must be present; if either is missing there is no session.
        val blob = prefs.getString("blob", null) ?: return null
        val nonce = prefs.getString("nonce", null) ?: return null
        // Any decryption or JSON failure is caught and turned into null, so an unreadable blob
        // reads as signed out.
        return runCatching {
            // A missing key_version falls back to 1.
            val envelope = CipherEnvelope(blob, nonce, prefs.getInt("key_version", 1))
            val text = crypto.decrypt(envelope).decodeToString()
            val payload = json.decodeFromString(Payload.serializer(), text)
            Session(payload.ownerId, payload.refreshToken, payload.username, payload.email, payload.emailVerified)
        }.getOrNull()
    }

    fun save(
        ownerId: String,
        refreshToken: String,
        accessToken: String?,
        username: String?,
        email: String?,
        emailVerified: Boolean,
    ) {
        // Only the Payload fields are encrypted and stored; the access token is never written to
        // preferences.
        val payload = json.encodeToString(
            Payload.serializer(),
            Payload(ownerId, refreshToken, username, email, emailVerified),
        )
        val envelope = crypto.encrypt(payload.encodeToByteArray())
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // an immediate load() sees the new blob.
        prefs.edit()
            .putString("blob", envelope.ciphertext)
            .putString("nonce", envelope.nonce)
            .putInt("key_version", envelope.keyVersion)
            .apply()
        this.accessToken = accessToken
        backendNotice = null
    }

    fun clear() {
        // Removes every key in the cloud_session preferences, not only the three that save writes.
        prefs.edit().clear().apply()
        accessToken = null
        backendNotice = null
    }

    companion object {
        /**
         * Checks only that a blob key exists, without decrypting it, so it can be true while
         * load() returns null.
         */
        fun hasBlob(context: Context): Boolean =
            context.getSharedPreferences("cloud_session", Context.MODE_PRIVATE).contains("blob")

        /**
         * NO_WRAP decodes input that has no line breaks.
         */
        fun decodeBase64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
    }
}
