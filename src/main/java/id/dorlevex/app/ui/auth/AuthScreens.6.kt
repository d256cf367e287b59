package id.dorlevex.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import id.dorlevex.app.ui.AppRow
import id.dorlevex.app.ui.DesignIcons
import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Screen

// Body of the Google profile-completion screen; the state is owned by the enclosing screen.
@Composable
internal fun GoogleCompleteProfileContent(
    vm: AuthViewModel,
    go: (String) -> Unit,
    displayNameState: MutableState<String>,
    usernameState: MutableState<String>,
    acceptedState: MutableState<Boolean>
) {
    // These delegates read and write the caller's MutableState, so edits persist in the enclosing
    // screen.
    var displayName by displayNameState
    var username by usernameState
    var accepted by acceptedState

    AuthHeader(
        title = "Satu langkah lagi",
        subtitle = "Lengkapi profilmu untuk membuat akun DorleVex."
    )

    // "Ganti" returns to login so another Google account can be chosen.
    AppRow(
        title = "Akun Google dipilih",
        value = vm.pendingEmail ?: "Pilih akun melalui Google",
        icon = Icons.Outlined.AccountCircle,
        actionLabel = "Ganti",
        onClick = { go("auth_login") }
    )
    Feedback(vm)

    LabeledField(
        label = "Nama panggilan",
        value = displayName,
        onValueChange = { displayName = it },
        enabled = !vm.busy
    )

    LabeledField(
        label = "Username",
        value = username,
        onValueChange = { username = it.lowercase() },
        helper = "3–30 huruf kecil, angka, titik, atau garis bawah.",
        enabled = !vm.busy
    )

    InfoStrip("Kamu masuk dengan Google. Tidak perlu membuat password baru.")
    Terms(accepted, { accepted = it }, !vm.busy, go)
    // Enabled only after terms are accepted, the username has at least 3 characters and the
    // nickname is not blank; "ab" keeps it disabled.
    AuthPrimaryButton(
        text = "Lanjutkan",
        loading = vm.busy,
        enabled = accepted && username.length >= 3 && displayName.isNotBlank(),
        onClick = {
            vm.clearMessages()
            vm.completeGoogleProfile(username, displayName) { go("auth_security") }
        }
    )
}

@Composable
fun GoogleLinkScreen(
    viewModel: AuthViewModel,
    go: (String) -> Unit
) {
    // Unlike the profile fields, the password lives only in this composable and resets when it
    // leaves composition.
    var password by remember { mutableStateOf("") }
    Screen(
        title = "Hubungkan Google",
        onBack = { go("auth_login") },
        horizontal = 10.dp
    ) {
        AuthHeader(
            title = "Konfirmasi akunmu",
            subtitle = "Email Google ini sudah memiliki akun DorleVex. Masukkan password untuk menghubungkannya.",
            icon = Icons.Outlined.Link,
            emphasis = true
        )
        Feedback(viewModel)
        AppRow(
            title = "Akun DorleVex",
            value = viewModel.pendingEmail ?: "Email akun yang akan dihubungkan",
            icon = DesignIcons.person
        )
        LabeledField(
            label = "Password DorleVex",
            value = password,
            onValueChange = { password = it },
            imeAction = ImeAction.Done,
            enabled = !viewModel.busy,
            isPassword = true
        )
        AuthLink("Lupa password?", { go("auth_forgot") }, Modifier.align(Alignment.End))
        InfoStrip("Catatan tetap berada di akun yang sama. Akun tidak digabungkan tanpa konfirmasimu.")
        // Any non-empty password enables the button; navigation to auth_security happens only
        // through the callback passed to linkGoogle.
        AuthPrimaryButton(
            text = "Konfirmasi dan hubungkan",
            loading = viewModel.busy,
            enabled = password.isNotEmpty(),
            onClick = { viewModel.clearMessages(); viewModel.linkGoogle(password) { go("auth_security") } }
        )
        GoogleButton({ go("auth_login") }, false)
        AuthLink("Batal", { go("auth_login") }, Modifier.align(Alignment.CenterHorizontally))
    }
}
