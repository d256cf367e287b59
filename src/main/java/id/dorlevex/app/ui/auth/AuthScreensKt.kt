package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import id.dorlevex.app.ui.GroupedList
import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Screen

@Composable
fun NewPasswordScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit,
) {
    // Plain remember keeps these values only while this composition lives, so both fields start
    // empty again after recreation.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }

    Screen(
        title = "Password baru",
        onBack = { go("auth_recovery_code") },
        10.dp,
    ) {
        AuthHeader(
            "Buat password baru",
            "Pilih password baru yang berbeda dari sebelumnya.",
            Icons.Outlined.Key,
        )
        Feedback(viewModel)

        // Both fields are disabled while the view model is busy, so the values being submitted
        // cannot change mid-request.
        LabeledField(
            label = "Password baru",
            value = password,
            onValueChange = { password = it },
            enabled = !viewModel.busy,
            password = true,
        )
        PasswordHints(password)

        // Only flag a mismatch once the user has started typing the confirmation.
        val mismatch = if (confirmation.isNotEmpty() && confirmation != password)
            "Password belum sama." else null
        LabeledField(
            label = "Konfirmasi password baru",
            value = confirmation,
            onValueChange = { confirmation = it },
            imeAction = ImeAction.Done,
            error = mismatch,
            enabled = !viewModel.busy,
            password = true,
        )

        InfoStrip("Setelah password diperbarui, semua sesi lama akan dikeluarkan.")

        // Enabled only when the password has at least 8 characters and equals the confirmation: 8
        // matching characters enable it, 7 do not. Old messages are cleared first so only feedback
        // from this attempt shows.
        AuthPrimaryButton(
            "Simpan password baru",
            onTap = {
                viewModel.clearMessages()
                viewModel.resetPassword(password, confirmation) { go("auth_password_done") }
            },
            enabled = password.length >= 8 && password == confirmation,
            busy = viewModel.busy,
        )
    }
}

@Composable
fun PasswordUpdatedScreen(go: (String) -> Unit) {
    // Back and the primary button both lead to login, so this screen never returns to the password
    // form.
    Screen(title = "Pemulihan akun", onBack = { go("auth_login") }, 10.dp) {
        Spacer(Modifier.height(40.dp))
        AuthHeader(
            "Password berhasil diperbarui",
            "Akunmu siap digunakan kembali. Masuk dengan password barumu.",
            Icons.Outlined.VerifiedUser,
            success = true,
        )
        GroupedList { AppGroup() }
        AuthPrimaryButton("Kembali ke halaman masuk", onTap = { go("auth_login") })
        AuthLink(
            "Butuh bantuan?",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            onTap = { go("help") },
        )
    }
}
