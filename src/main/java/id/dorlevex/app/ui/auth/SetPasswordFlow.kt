/*
 * Checks the password step on the device and then sends it. If password and confirm differ, or no
 * registration token is held, it sets an error and returns without a request. Otherwise it sends
 * the password through the view model's run, and on success it applies the returned challenge and
 * calls onNext.
 */
package id.dorlevex.app.ui.auth

import kotlinx.coroutines.CoroutineScope

/** Redeems the registration token to create the account, then applies the returned challenge. */
internal class SetPasswordFlow(
    private val model: AuthViewModel,
    private val password: String,
    private val confirm: String,
    private val onNext: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (password != confirm) { model.setError("Ulangi password yang sama."); return }
        val token = model.registrationToken
        if (token == null) {
            model.setError("Sesi pendaftaran sudah berakhir. Mulai ulang pendaftaran.")
            return
        }
        model.run(
            { SetPasswordRequest(model, token, password)() },
        ) { body -> model.applyChallenge(body); onNext() }
    }
}
