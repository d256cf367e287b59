package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.VaultState

import java.time.ZoneId

import kotlin.collections.distinct
import kotlin.collections.listOf
import kotlin.text.take

@Composable
fun EditProfileScreen(
    viewModel: MainViewModel,
    vault: VaultState,
    onDone: () -> Unit
) {
    // With no profile the screen draws nothing at all, not even the back control.
    val profile = vault.profile ?: return
    // The drafts have no remember keys, so they are seeded from the profile once; later changes to
    // the vault do not reset them while this screen stays composed.
    var nickname by remember { mutableStateOf(profile.nickname) }
    var age by remember { mutableStateOf(profile.ageGroup) }
    var experience by remember { mutableStateOf(profile.menstrualExperience) }
    var timezone by remember { mutableStateOf(profile.timezone) }
    var zoneMenu by remember { mutableStateOf(false) }
    var experienceMenu by remember { mutableStateOf(false) }
    Screen("Edit profil", backLabel = "Batal", onBack = onDone) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            Surface(modifier = Modifier.size(96.dp), shape = CircleShape, color = blush) {}
        }
        // Input is cut to 30 characters as typed; trimming happens only on save, so a blank-only
        // name is saved as empty.
        FormField("Nama panggilan", nickname, { nickname = it.take(30) })
        SectionTitle("Kelompok usia")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The chip label is itself the stored age group; a stored value matching none of them
            // leaves no chip selected.
            listOf("< 13", "13–15", "16–18", "> 18").forEach { value ->
                FilterChip(selected = age == value, onClick = { age = value }, label = { Text(value) }, modifier = Modifier.weight(1f))
            }
        }
        Text("Zona waktu", color = muted, style = MaterialTheme.typography.bodyMedium)
        Box {
            AppRow(timezone, onClick = { zoneMenu = true })
            DropdownMenu(zoneMenu, onDismissRequest = { zoneMenu = false }) {
                // distinct() drops the device zone when it is already one of the three listed, so
                // the menu has three or four entries.
                listOf("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura", ZoneId.systemDefault().id).distinct().forEach {
                    DropdownMenuItem(text = { Text(it) }, onClick = { timezone = it; zoneMenu = false })
                }
            }
        }
        Text("Pengalaman menstruasi", color = muted, style = MaterialTheme.typography.bodyMedium)
        Box {
            // UNSET and any other value show as "Belum yakin".
            val experienceLabel = when (experience) {
                Experience.YES -> "Sudah pernah"
                Experience.NO -> "Belum pernah"
                else -> "Belum yakin"
            }
            AppRow(experienceLabel, onClick = { experienceMenu = true })
            DropdownMenu(experienceMenu, onDismissRequest = { experienceMenu = false }) {
                listOf("Sudah pernah" to Experience.YES, "Belum pernah" to Experience.NO, "Belum yakin" to Experience.UNSET)
                    .forEach { (label, value) -> DropdownMenuItem(text = { Text(label) }, onClick = { experience = value; experienceMenu = false }) }
            }
        }
        InfoStrip("Perubahan profil tidak menghapus catatanmu.")
        PrimaryButton("Simpan perubahan") {
            // copy() keeps every profile field not edited here.
            viewModel.updateProfile(vault, profile.copy(nickname = nickname.trim(), ageGroup = age, menstrualExperience = experience, timezone = timezone))
            onDone()
        }
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Batal tanpa menyimpan") }
    }
}
