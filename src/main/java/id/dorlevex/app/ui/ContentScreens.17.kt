package id.dorlevex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.VaultState

// Age range chosen on the edit-profile screen.
private fun editProfileAgeSelected(option: String, age: MutableState<String>) {
    age.value = option
}

// Experience chosen from the edit-profile menu; the menu closes afterwards.
private fun experienceSelected(value: Experience, experience: MutableState<Experience>, experienceMenu: MutableState<Boolean>) {
    experience.value = value
    experienceMenu.value = false
}

// Saves the edited profile; a blank nickname or age is stored as null.
private fun saveEditedProfile(
    viewModel: MainViewModel,
    vault: VaultState,
    done: () -> Unit,
    nickname: MutableState<String>,
    age: MutableState<String>,
    experience: MutableState<Experience>,
    timezone: MutableState<String>
) {
    val profile = vault.profile
    val nicknameText = nickname.value.takeIf { it.isNotBlank() }
    val ageText = age.value.takeIf { it.isNotBlank() }
    // Fields not edited here are kept from the stored profile. Timezone is saved even when blank,
    // unlike nickname and age. done goes to updateProfile instead of being called here.
    viewModel.updateProfile(profile.copy(nickname = nicknameText, age = ageText, experience = experience.value, timezone = timezone.value), done)
}

@Composable
fun ConsentStatusScreen(vault: VaultState, navigate: (String) -> Unit, done: () -> Unit) {
    Screen("Privasi dan persetujuan", done) {
        AppCard(background = if (vault.consent.granted) Color(0xFFEAF7EF) else lilac) {
            Text(if (vault.consent.granted) "✓  Persetujuan aktif" else "Pencatatan dibatasi", fontWeight = FontWeight.Bold)
            // With no decision time, a placeholder is shown instead of null.
            Text("Terakhir diverifikasi ${vault.consent.decidedAt ?: "belum ada"}", color = muted)
        }
        AppRow("Pemberitahuan privasi", "Tujuan penggunaan data", Icons.Outlined.Description) { navigate("policy") }
        // This checks decidedAt rather than granted, so a saved refusal or revocation still counts
        // as a stored decision.
        AppRow("Persetujuan pengguna", if (vault.consent.decidedAt != null) "Keputusan tersimpan" else "Belum diberikan", DesignIcons.person)
        // Revocation is offered only while consent is granted.
        if (vault.consent.granted) AppRow("Tinjau pencabutan", "Hak data tetap dapat diakses", Icons.Outlined.Shield, chevron = true) { navigate("revocation") }
        Text("Kamu dapat meninjau pilihanmu kapan saja.", color = muted)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RevocationScreen(viewModel: MainViewModel, data: () -> Unit, done: () -> Unit, initialConfirm: Boolean = false) {
    // remember keeps the first value, so initialConfirm is only read on first composition and
    // later argument changes don't reopen the sheet.
    val confirm = remember { mutableStateOf(initialConfirm) }
    // Continuing only opens the confirmation sheet and revokes nothing by itself, while the
    // primary button leaves with consent unchanged.
    Screen("Tinjau pencabutan", done, bottom = { PrimaryButton("Tetap gunakan DorleVex", done); SecondaryButton("Lanjutkan pencabutan", { confirm.value = true }) }) {
        Text("Pahami perubahan akses", style = MaterialTheme.typography.headlineMedium)
        AppRow("Setelah persetujuan dicabut", "Pencatatan kesehatan dinonaktifkan. Edukasi umum tetap dapat dibuka.", Icons.Outlined.Shield)
        AppRow("Catatan yang tersimpan", "Pencabutan tidak otomatis menghapus catatan. Kelola atau ekspor melalui Kelola data.", Icons.Outlined.Description)
        AppRow("Buka Kelola data", onClick = data)
    }
    // Confirmation sheet shown once the user chooses to continue revoking consent.
    if (confirm.value) ModalBottomSheet({ confirm.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        // The sheet gets confirm so it can close itself. Swiping it away or tapping outside clears
        // confirm too.
        RevocationConfirmSheet(viewModel, done, confirm)
    }
}
