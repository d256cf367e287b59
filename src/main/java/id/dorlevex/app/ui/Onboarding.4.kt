package id.dorlevex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import id.dorlevex.app.domain.Experience

// This part of the onboarding screen builds the consent, storage and experience
// steps. Its state helpers are declared elsewhere in the same file and are used here:
//   private fun setPolicy(policy: MutableState<Boolean>, value: Boolean)
//   private fun setStep(step: MutableIntState, value: Int)
//   private fun setAuthRoute(authRoute: MutableState<String>, value: String)
//   private fun setEducationOnly(educationOnly: MutableState<Boolean>, value: Boolean)
//   private fun setCloudForm(cloudForm: MutableState<Boolean>, value: Boolean)
//   private fun getConsent(consent: MutableState<Boolean>): Boolean
//   private fun setConsent(consent: MutableState<Boolean>, value: Boolean)
//   private fun getStorageCloud(storageCloud: MutableState<Boolean>): Boolean
//   private fun setStorageCloud(storageCloud: MutableState<Boolean>, value: Boolean)
//   private fun getExperience(experience: MutableState<Experience>): Experience
//   private fun setExperience(experience: MutableState<Experience>, value: Experience)
@Composable
private fun ColumnScope.ConsentContent(
    policy: MutableState<Boolean>,
    step: MutableIntState,
    educationOnly: MutableState<Boolean>,
    consent: MutableState<Boolean>
) {
    Text("Pahami sebelum setuju", style = MaterialTheme.typography.headlineMedium)
    AppCard(containerColor = supportSurface) {
        Text("Data yang kami kumpulkan", fontWeight = FontWeight.Bold)
        Text("Catatan siklus, gejala, gaya hidup, obat, nyeri, dan prakiraan.")
        Text("Untuk mengenali pola siklusmu dan menyusun ringkasan lokal di perangkat.", color = muted)
    }
    AppCard(containerColor = supportSurface) {
        Text("Data tidak dibagikan ke perusahaan obat, asuransi, majikan, atau pengiklan.", fontWeight = FontWeight.Bold)
        Text("Penyedia AI wellness menerima prompt & ringkasan dengan identitas dilepas saat akun berbasis cloud digunakan.", color = muted)
    }
    // This only opens the full disclosure. It leaves the consent value unchanged.
    TextButton({ setPolicy(policy, true) }) { Text("Lihat pengungkapan lengkap") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(getConsent(consent), { setConsent(consent, it) })
        Text("Saya memahami penggunaan data yang dijelaskan.", Modifier.weight(1f))
    }
    // Enabled only while the checkbox is ticked. Unticking it again disables the button, so step 4
    // is never reached without consent set to true.
    PrimaryButton("Setuju dan lanjutkan", { setStep(step, 4) }, enabled = getConsent(consent))
    // This sets the education-only flag without requiring consent and without changing the step.
    TextButton({ setEducationOnly(educationOnly, true) }, Modifier.fillMaxWidth()) { Text("Saya hanya ingin fitur edukasi di perangkat ini") }
}

@Composable
private fun ColumnScope.StorageContinueButton(
    storageCloud: MutableState<Boolean>,
    authRoute: MutableState<String>,
    cloudForm: MutableState<Boolean>,
    step: MutableIntState
) {
    PrimaryButton("Lanjutkan", {
        // Choosing cloud does not advance the step. It sets the auth route to "auth_age" and opens
        // the cloud form instead. Only on-device storage jumps straight to step 8.
        if (getStorageCloud(storageCloud)) {
            setAuthRoute(authRoute, "auth_age")
            setCloudForm(cloudForm, true)
        } else {
            setStep(step, 8)
        }
    })
}

@Composable
private fun ColumnScope.StorageChoiceContent(
    storageCloud: MutableState<Boolean>
) {
    Text("Pilih yang nyaman", style = MaterialTheme.typography.headlineMedium)
    // Both cards read the same boolean, so exactly one of them is always shown as selected.
    ChoiceCard("Di perangkat ini", "Mulai tanpa akun. Catatan tersimpan di perangkat ini.", !getStorageCloud(storageCloud), { setStorageCloud(storageCloud, false) }, Icons.Outlined.PhoneAndroid)
    ChoiceCard("Dengan akun cloud", "Cadangkan catatan dan pulihkan saat berganti perangkat.", getStorageCloud(storageCloud), { setStorageCloud(storageCloud, true) }, Icons.Outlined.Cloud)
    InfoStrip("Pilihan ini bisa diubah nanti.")
}

@Composable
private fun ColumnScope.ExperienceContinueButton(
    step: MutableIntState,
    experience: MutableState<Experience>
) {
    // Only YES goes to step 6; both NO and UNSET ("Belum yakin") go to step 7, so an unsure answer
    // follows the same path as never having menstruated.
    PrimaryButton("Lanjutkan", { setStep(step, if (getExperience(experience) == Experience.YES) 6 else 7) })
}

@Composable
private fun ColumnScope.ExperienceContent(
    experience: MutableState<Experience>
) {
    PageHeading("Sudah pernah menstruasi?", "Jawabanmu membantu menyesuaikan beranda.")
    ChoiceCard("Sudah pernah", selected = getExperience(experience) == Experience.YES, onClick = { setExperience(experience, Experience.YES) })
    ChoiceCard("Belum pernah", selected = getExperience(experience) == Experience.NO, onClick = { setExperience(experience, Experience.NO) })
    // "Belum yakin" selects UNSET, so this card also shows as selected while no answer has been
    // given yet.
    ChoiceCard("Belum yakin", selected = getExperience(experience) == Experience.UNSET, onClick = { setExperience(experience, Experience.UNSET) })
    Text("Kamu bisa memperbaruinya nanti.", color = muted)
}
