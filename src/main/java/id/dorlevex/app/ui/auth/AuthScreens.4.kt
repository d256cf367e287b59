package id.dorlevex.app.ui.auth

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import id.dorlevex.app.ui.AppRow
import id.dorlevex.app.ui.DesignIcons
import id.dorlevex.app.ui.Screen
import id.dorlevex.app.ui.muted
import id.dorlevex.app.ui.success

@Composable
fun RegisterStep2Screen(viewModel: AuthViewModel, go: (String) -> Unit) {
    // Password and confirmation use remember, not rememberSaveable, so they are cleared on
    // configuration change while the terms checkbox keeps its state.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    Screen(headerTitle = "Buat akun", onBack = { go("auth_register1") }, 10.dp) {
        RegistrationSteps(2)
        AuthHeader("Amankan akunmu", "Buat password yang hanya kamu tahu.")
        Feedback(viewModel)
        AppRow(viewModel.draftEmail.ifBlank { "Email akun" }, "Email yang akan diverifikasi", DesignIcons.email, onClick = { go("auth_register1") })
        LabeledField("Password", password, { password = it }, placeholder = "Buat password", enabled = !viewModel.busy, secure = true)
        PasswordHints(password)
        // The mismatch error appears only once confirmation is non-empty, so an untouched field
        // shows no error.
        LabeledField("Konfirmasi password", confirm, { confirm = it }, enabled = !viewModel.busy, ime = ImeAction.Done, error = if (confirm.isNotEmpty() && confirm != password) "Password belum sama." else null, secure = true)
        if (confirm.isNotEmpty() && confirm == password) Text("✓ Password sudah sama", color = success, style = MaterialTheme.typography.bodySmall)
        Terms(accepted, { accepted = it }, !viewModel.busy, go)
        // Enabled only with terms accepted, a password of at least 8 characters, and a matching
        // confirmation; a 7-character password keeps it disabled.
        AuthPrimaryButton("Buat akun", {
            viewModel.clearMessages()
            // Navigation to verification happens only if setPassword invokes the callback.
            viewModel.setPassword(password, confirm) { go("auth_verify") }
        }, enabled = accepted && password.length >= 8 && password == confirm, busy = viewModel.busy)
        Text("Setelah ini, kami akan mengirim kode verifikasi ke emailmu.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable fun VerifyEmailScreen(viewModel: AuthViewModel, go: (String) -> Unit) =
    VerifyEmailScreen(viewModel, go, viewModel.error)
