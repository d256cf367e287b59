/*
 * Launches a password change in the view model scope, checking the confirmation locally before any
 * request is sent.
 */
package id.dorlevex.app.ui.auth

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AuthViewModel.changePassword(
    current: String,
    new: String,
    confirm: String,
    onDone: () -> Unit,
) {
    viewModelScope.launch {
        // A mismatch stops here, so no request is sent.
        if (new != confirm) {
            setError("Ulangi password baru yang sama.")
            return@launch
        }
        run({ changePasswordRequest(current, new) }) {
            setNotice("Password diperbarui. Perangkat lain sudah dikeluarkan.")
            onDone()
        }
    }
}
