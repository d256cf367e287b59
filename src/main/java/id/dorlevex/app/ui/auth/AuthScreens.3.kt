package id.dorlevex.app.ui.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import id.dorlevex.app.ui.ChoiceCard
import id.dorlevex.app.ui.InfoStrip
import id.dorlevex.app.ui.Screen

/**
 * This is a ColumnScope extension so the links can use Modifier.align, which means it must be
 * called inside a Column.
 */
@Composable
fun ColumnScope.AgeGroupScreenContent(go: (String) -> Unit, viewModel: AuthViewModel) {
    AuthHeader(
        "Pengalaman yang\nsesuai untukmu",
        "Pilih kelompok usia untuk menyesuaikan panduan dan persetujuan.",
        Icons.Outlined.VerifiedUser,
    )
    Text("Kelompok usia", style = MaterialTheme.typography.titleSmall)
    // Two cards map to AgeGroup.Teen, so the chosen card is tracked by its title in draftAgeTitle.
    // Comparing by group would highlight both teen cards at once.
    listOf(
        Triple("Di bawah 13 tahun", "Perlu persetujuan orang tua atau wali.", AgeGroup.Under13),
        Triple("13–15 tahun", "Untuk remaja usia 13 sampai 15 tahun.", AgeGroup.Teen),
        Triple("16–17 tahun", "Untuk remaja usia 16 sampai 17 tahun.", AgeGroup.Teen),
        Triple("18 tahun ke atas", "Untuk pengguna dewasa.", AgeGroup.Adult),
    ).forEach { (title, _, group) ->
        ChoiceCard(
            title = title,
            selected = viewModel.draftAgeTitle == title,
            onClick = {
                viewModel.draftAgeTitle = title
                viewModel.ageGroup = group
            },
        )
    }
    InfoStrip("Untuk pengguna anak, ada langkah persetujuan orang tua atau wali.")
    AuthLink("Mengapa usia ditanyakan?", onClick = { go("policy") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    AuthPrimaryButton(
        text = "Lanjutkan",
        onClick = {
            viewModel.clearMessages()
            go("auth_register1")
        },
        enabled = viewModel.draftAgeTitle != null,
    )
    AuthLink("Kebijakan Privasi", onClick = { go("policy") }, modifier = Modifier.align(Alignment.CenterHorizontally))
}

@Composable
fun RegisterStep1Screen(viewModel: AuthViewModel, go: (String) -> Unit) {
    Screen("Buat akun", back = { go("auth_age") }, contentPadding = 10.dp) {
        RegistrationSteps(1)
        AuthHeader("Kenalan dulu, yuk", "Isi data dasar untuk membuat akun.")
        Feedback(viewModel)
        // Each field locks while a request is busy, so the values sent cannot change mid-call.
        LabeledField(
            label = "Nama panggilan",
            value = viewModel.draftName,
            onValueChange = { viewModel.draftName = it },
            placeholder = "Nama yang ingin kamu pakai",
            enabled = !viewModel.busy,
        )
        // Every keystroke is lowercased, so the stored username never holds capitals.
        LabeledField(
            label = "Username",
            value = viewModel.draftUsername,
            onValueChange = { viewModel.draftUsername = it.lowercase() },
            placeholder = "Buat username",
            supportText = "Dipakai untuk masuk ke akun.",
            enabled = !viewModel.busy,
        )
        LabeledField(
            label = "Email",
            value = viewModel.draftEmail,
            onValueChange = { viewModel.draftEmail = it },
            placeholder = "nama@email.com",
            keyboardType = KeyboardType.Email,
            enabled = !viewModel.busy,
        )
        AuthNote("Profilmu tidak ditampilkan ke pengguna lain.")
        // Enabled only when an age group is set, the name is not blank, the username has at least
        // 3 characters and the email contains "@". For example, "ab" keeps the button disabled.
        AuthPrimaryButton(
            text = "Lanjutkan",
            loading = viewModel.busy,
            enabled = viewModel.ageGroup != null &&
                viewModel.draftName.isNotBlank() &&
                viewModel.draftUsername.length >= 3 &&
                viewModel.draftEmail.contains("@"),
            onClick = {
                viewModel.clearMessages()
                val username = viewModel.draftUsername
                val email = viewModel.draftEmail
                val name = viewModel.draftName
                val age = viewModel.ageGroup ?: return@AuthPrimaryButton
                viewModel.startRegistration(username, email, name, age) {
                    // Navigation is passed to startRegistration as a callback, so step two opens
                    // only when that call invokes it.
                    go("auth_register2")
                }
            },
        )
        AuthDivider()
        // Google sign-up has no action on this screen.
        GoogleButton({ }, false)
        AuthLink("Sudah punya akun? Masuk", onClick = { go("auth_login") }, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}
