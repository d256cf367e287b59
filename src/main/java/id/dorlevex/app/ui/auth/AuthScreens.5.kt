package id.dorlevex.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.muted

/* ---------------------------- Verify Email ---------------------------- */

/**
 * The email-verification step. Shows a single 6-digit [CodeField] that
 * submits through the same verify action as the button, resend with a
 * cooldown, and handling of expired codes. The user can go straight back to
 * registration to correct a wrong email via the "Ubah email" link.
 */
@Composable
fun VerifyEmailScreen(viewModel: AuthViewModel, go: (String) -> Unit, errorState: String?) {
    var code by remember { mutableStateOf("") }
    // Expiry is detected only from the error text: a null error, or any message without
    // "kedaluwarsa" in any letter case, counts as not expired.
    val isExpired = errorState?.contains("kedaluwarsa", ignoreCase = true) == true

    // Next route is `auth_guardian_status` when verification reports a
    // guardian account, otherwise `auth_security`. Shared by the button and
    // the code field's completion callback.
    val doVerify = remember(viewModel, go) {
        { candidate: String ->
            viewModel.clearMessages()
            viewModel.verifyEmail(candidate) { next ->
                go(if (next == "guardian") "auth_guardian_status" else "auth_security")
            }
        }
    }
    val backToRegister = remember(go) { { go("auth_register2") } }

    Screen(title = "Verifikasi email", onBack = backToRegister, 10.dp) {
        AuthHeader(
            title = "Cek emailmu, yuk",
            subtitle = viewModel.pendingEmail?.let { "Masukkan 6 digit kode yang kami kirim ke $it." }
                ?: "Masukkan 6 digit kode yang kami kirim ke emailmu.",
            icon = Icons.Outlined.MarkEmailRead,
            success = true,
        )
        // Unlike the back arrow, which goes to `auth_register2`, this link goes to
        // `auth_register1`. It also clears messages so the current error is not carried there.
        val goChangeEmail = remember(viewModel, go) {
            { viewModel.clearMessages(); go("auth_register1") }
        }
        AuthLink("Ubah email", goChangeEmail, Modifier.align(Alignment.CenterHorizontally))
        CodeField(
            value = code, onValueChange = { code = it },
            enabled = !viewModel.busy && !isExpired,
            error = if (isExpired) "Kode sudah kedaluwarsa." else null,
            onCodeComplete = doVerify,
        )
        errorState?.let { AuthBanner(BannerKind.Error, it) }
        if (isExpired) {
            // Clearing the code first keeps the stale digits from being submitted against the new
            // code.
            val sendNew = remember(viewModel) {
                { code = ""; viewModel.clearMessages(); viewModel.resendCode() }
            }
            AuthPrimaryButton("Kirim kode baru", sendNew, enabled = viewModel.resendIn == 0, loading = viewModel.busy)
        }
        val verify = remember(doVerify) { { doVerify(code) } }
        AuthPrimaryButton(
            "Verifikasi email", verify,
            enabled = code.length == 6 && !isExpired, loading = viewModel.busy,
        )
        // While expired, the primary "Kirim kode baru" button takes the place of this link, so
        // only one resend control is ever shown.
        if (!isExpired) {
            val resendLabel = if (viewModel.resendIn > 0) "Kirim ulang dalam ${viewModel.resendIn} detik" else "Kirim ulang kode"
            val resend = remember(viewModel) {
                { code = ""; viewModel.clearMessages(); viewModel.resendCode() }
            }
            AuthLink(
                resendLabel, resend, Modifier.align(Alignment.CenterHorizontally),
                enabled = viewModel.resendIn == 0 && !viewModel.busy,
            )
        }
        AuthNote("Jangan bagikan kode kepada siapa pun.")
        Text("Belum menerima email? Periksa folder spam.", style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

/* ------------------------ Complete Profile ------------------------ */

@Composable
fun GoogleCompleteProfileScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // rememberSaveable keeps these inputs across configuration changes, unlike the
    // plain-remembered code above.
    var username by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    val backToLogin = remember(go) { { go("auth_login") } }

    Screen(title = "Lengkapi profil", onBack = backToLogin, 10.dp) {
        GoogleCompleteProfileScreenContent(
            viewModel, go,
            displayName, { displayName = it },
            username, { username = it },
            accepted, { accepted = it },
            this,
        )
    }
}
