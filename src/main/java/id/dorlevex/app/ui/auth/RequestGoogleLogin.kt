/*
 * Gets a Google ID token bound to the nonce. It passes the token and that same nonce to
 * loginWithGoogle, and each login outcome becomes a route handed to go.
 */
package id.dorlevex.app.ui.auth

import android.content.Context

/** Requests a Google ID token bound to [nonce] and signs in with it. */
suspend fun requestGoogleLogin(
    context: Context,
    serverClientId: String,
    nonce: String,
    viewModel: AuthViewModel,
    go: (String) -> Unit,
) {
    val result = GoogleSignIn.requestIdToken(context, serverClientId, nonce)
    result.onSuccess { idToken ->
        viewModel.loginWithGoogle(
            idToken = idToken,
            nonce = nonce,
            onSignedIn = { go("auth_security") },
            onVerifyEmail = { go("auth_verify") },
            onLinkRequired = { go("auth_google_link") },
            onGuardian = { go("auth_guardian_status") },
        )
    }
    // Cancellation is silent.
    result.onFailure { error ->
        if (error.message?.contains("cancel", ignoreCase = true) != true) {
            // Reported for any failure whose message lacks "cancel", including a null message.
            viewModel.reportGoogleError("Login Google gagal. Coba lagi.")
        }
    }
}
