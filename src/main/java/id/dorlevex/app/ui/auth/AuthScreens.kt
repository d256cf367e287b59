package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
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

@Composable
private fun Feedback(viewModel: AuthViewModel) {
    // Error and notice are independent, so both banners can show at once, with the error above.
    viewModel.error?.let { AuthBanner(BannerKind.Error, it) }
    viewModel.notice?.let { AuthBanner(BannerKind.Success, it) }
}

@Composable
private fun Terms(accepted: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean, go: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(accepted, onChange, enabled = enabled)
        // The row aligns to the top, so this padding drops the first line of text down beside the
        // checkbox.
        Column(Modifier.weight(1f).padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
            Text("Saya menyetujui Ketentuan Penggunaan dan Kebijakan Privasi.", style = MaterialTheme.typography.bodyMedium)
            AuthLink("Baca ketentuan & privasi") { go("policy") }
        }
    }
}

@Composable
fun LoginScreen(viewModel: AuthViewModel, googleEnabled: Boolean, go: (String) -> Unit) {
    LoginScreen(viewModel, googleEnabled, go, viewModel.error)
}

@Composable
fun LoginScreen(viewModel: AuthViewModel, googleEnabled: Boolean, go: (String) -> Unit, errorState: String?) {
    // The password uses plain remember, so it is kept out of saved instance state and clears on
    // configuration change or process recreation, while the identifier survives both.
    var identifier by rememberSaveable { mutableStateOf("") }; var password by remember { mutableStateOf("") }
    Screen("Masuk ke DorleVex", { go("cloud") }, 10.dp) {
        Text("Masuk dengan email atau nomor HP. @email ini adalah akun aplikasi DorleVex, bukan akun lama dari gmail.com/yahoo.com.", color = MuQuiet)
        // Inputs are disabled while busy, so the values sent to sign-in cannot change mid-request.
        LabeledField("Email", identifier, { identifier = it }, "nama@contoh.example", leading = Icons.Filled.Email, enabled = !viewModel.isBusy)
        LabeledField("Kata sandi", password, { password = it }, "Minimal 8 karakter", secret = true, leading = Icons.Filled.Lock, enabled = !viewModel.isBusy)
        // Navigating and then clearing messages means the view model's error and notice start
        // empty on the next route.
        LabeledFieldForgotPassword { go("forgot"); viewModel.clearMessages() }
        Feedback(viewModel)
        PrimaryButton("Masuk", { viewModel.signInWithEmail(identifier, password) }, viewModel.isBusy, icon = Icons.Filled.Email)
        TertiaryButton("Daftar akun DorleVex", { go("signup"); viewModel.clearMessages() }, enabled = !viewModel.isBusy)
        SocialFirstLogin(googleEnabled, false, viewModel::signOutCloudOnly, viewModel.isBusy)
        Spacer(Modifier)
        Text("Untuk lupa kata sandi cukup masukkan email, tekan Kode lewat email, lalu konfirmasi OTP dan kata sandi baru. Jika masuk Google lama belum punya kata sandi, Supabase bisa mengirim tautan email agar kata sandi dapat dibuat.", color = MuQuiet, style = MaterialTheme.typography.bodySmall)
    }
}
