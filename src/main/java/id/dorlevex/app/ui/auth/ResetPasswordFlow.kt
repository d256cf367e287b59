/*
 * Checks that both entries match, then posts the stored reset token with the new password through
 * run, clearing local state before calling onSuccess.
 */
package id.dorlevex.app.ui.auth

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AuthViewModel.resetPassword(password: String, confirmation: String, onSuccess: () -> Unit) {
    viewModelScope.launch {
        if (password != confirmation) {
            setError("Ulangi password yang sama.")
            return@launch
        }
        // Without a stored resetToken the launch ends quietly, with no error set.
        val token = resetToken ?: return@launch
        run(
            { resetPasswordRequest(token, password) },
            onSuccess = {
                // The reset token and the pending challenge are single-use.
                resetToken = null
                challengeId = null
                onSuccess()
            },
        )
    }
}
