package id.dorlevex.app.ui.auth

import android.content.Context
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom

/**
 * Google sign-in through the Credential Manager: asks for a Google ID token bound to a nonce.
 * The backend verifies the token; this object only obtains it.
 */
object GoogleSignIn {

    /** False for a blank id or the "YOUR_..." placeholder, so the screens keep Google sign-in off. */
    fun isAvailable(serverClientId: String): Boolean =
        serverClientId.endsWith(".apps.googleusercontent.com") && !serverClientId.startsWith("YOUR_")

    /** A fresh random nonce (32 bytes, URL-safe Base64) for one sign-in attempt. */
    fun newNonce(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Shows the account picker and returns the chosen account's ID token. Any failure, including
     * the user closing the picker, comes back as a failed [Result].
     */
    suspend fun requestIdToken(context: Context, serverClientId: String, nonce: String): Result<String> = runCatching {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(serverClientId)
            .setNonce(nonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = CredentialManager.create(context).getCredential(context, request).credential
        check(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "Unexpected credential type"
        }
        GoogleIdTokenCredential.createFrom(credential.data).idToken
    }
}
