package id.dorlevex.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.muted

@Composable
fun ForgotPasswordScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // rememberSaveable keeps the typed identifier across configuration changes, unlike the plain
    // remember used for the recovery code.
    var identifier by rememberSaveable { mutableStateOf("") }

    Screen(title = "Lupa password", onBack = { go("auth_login") }, padding = 10.dp) {
        AuthHeader(
            title = "Bantu kamu\nmasuk kembali",
            text = "Masukkan username atau email yang kamu gunakan di DorleVex.",
            icon = Icons.Outlined.Key
        )

        Feedback(viewModel)

        LabeledField(
            label = "Username atau email",
            value = identifier,
            onValueChange = { identifier = it },
            placeholder = "Username atau email kamu",
            enabled = !viewModel.busy,
            imeAction = ImeAction.Done
        )

        InfoStrip("Jika akun memiliki password, kode pemulihan akan dikirim ke email terdaftar.")

        AuthPrimaryButton(
            text = "Kirim kode pemulihan",
            enabled = identifier.length >= 3,
            busy = viewModel.busy,
            onClick = {
                viewModel.clearMessages()
                viewModel.forgotPassword(identifier) { go("auth_recovery_code") }
            }
        )

        AuthDivider()
        Text(
            text = "Biasanya masuk dengan Google?",
            style = MaterialTheme.typography.titleMedium
        )

        GoogleButton(onClick = {}, secondary = false)

        Text(
            text = "Login Google belum tersedia pada versi ini.",
            style = MaterialTheme.typography.bodySmall,
            color = muted
        )

        AuthLink(
            text = "Kembali ke halaman masuk",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            onClick = { go("auth_login") }
        )
    }
}

/**
 * Verifies the emailed recovery code before moving on to the new-password screen.
 */
@Composable
fun RecoveryCodeScreen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // Plain remember means the typed code is lost on a configuration change such as rotation, and
    // the user must enter it again.
    var code by remember { mutableStateOf("") }
    // A single lambda serves both triggers, so the keyboard action and the button both clear
    // messages and navigate the same way.
    val verify: (String) -> Unit = { entered ->
        viewModel.clearMessages()
        viewModel.verifyRecoveryCode(entered) { go("auth_new_password") }
    }
    Screen(title = "Verifikasi kode", onBack = { go("auth_forgot") }, padding = 10.dp) {
        AuthHeader(
            title = "Cek kode pemulihan",
            text = "Masukkan 6 digit kode yang dikirim ke email akunmu.",
            icon = Icons.Outlined.MarkEmailRead,
            accent = true
        )
        CodeField(code, { code = it }, enabled = !viewModel.busy, sendCode = verify)
        Feedback(viewModel)
        /* Verification runs from this button as well as from the code field's keyboard action. */
        AuthPrimaryButton("Verifikasi kode", { verify(code) }, enabled = code.length == 6, busy = viewModel.busy)
        InfoStrip("Kode ini hanya untuk membuat password baru.")
        AuthLink("Gunakan username atau email lain", { go("auth_forgot") }, Modifier.align(Alignment.CenterHorizontally))
        Text("Belum menerima email? Periksa folder spam atau ulangi permintaan pemulihan.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
