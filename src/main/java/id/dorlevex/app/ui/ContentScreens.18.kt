package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel

// Content of the revocation confirmation bottom sheet.
@Composable private fun ColumnScope.RevocationSheetContent(viewModel: MainViewModel, done: () -> Unit, confirm: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HeroIcon(Icons.Outlined.Shield, ink)
        Text("Cabut persetujuan?", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center); Text("Pencatatan kesehatan dinonaktifkan. Edukasi umum serta akses kelola data tetap tersedia.", color = muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center); Text("Catatan tidak otomatis dihapus.", color = muted, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(4.dp))
        // Clears the confirm flag before revoking so the sheet closes, then calls done. Nothing
        // here deletes records, which matches the sheet's text that notes are kept.
        Button({ confirm.value = false; viewModel.setConsent(false); done() }, Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = controlShape, colors = ButtonDefaults.buttonColors(destructive)) { Text("Cabut persetujuan", fontWeight = FontWeight.SemiBold) }
        // Cancel only clears the confirm flag. Consent is left as is and done is not called.
        SecondaryButton("Batal") { confirm.value = false }; Spacer(Modifier.height(8.dp))
    }
}

@Composable fun PrivacyPolicyScreen(done: () -> Unit) {
    // Index of the expanded section; -1 means none, -2 means all sections are listed in full.
    var expanded by rememberSaveable { mutableStateOf(0) }
    // The saved state holds a position in this list, not a title. Reordering the entries would
    // reopen a different section after a restore.
    val sections = listOf("Data yang kamu masukkan" to "Tanggal haid, gejala, profil opsional, dan jawaban Tanner jika kamu mengisinya.", "Tujuan penggunaan data" to "Untuk menyediakan pencatatan, ringkasan, dan fitur yang kamu pilih.", "Penyimpanan perangkat dan cloud" to "Penyimpanan lokal tersedia tanpa akun; cloud hanya setelah verifikasi.", "Ekspor dan penghapusan" to "Kamu memilih file, lokasi simpan, serta cakupan penghapusan.", "Persetujuan dan pilihanmu" to "Persetujuan dapat dicabut tanpa otomatis menghapus catatan.")
    Screen("Kebijakan privasi", done) {
        Text("Pahami penggunaan datamu", style = MaterialTheme.typography.headlineMedium); Text("Ringkasan pemberitahuan", color = muted)
        // Tapping the open card collapses it (-1), and tapping another card moves the focus to it,
        // so at most one card is open. While expanded is -2 no index matches, so every card is
        // collapsed.
        sections.forEachIndexed { index, (title, body) -> Surface(onClick = { expanded = if (expanded == index) -1 else index }, shape = controlShape, color = if (expanded == index) blush else Color.White, border = BorderStroke(1.dp, outlineSoft)) { Column(Modifier.padding(16.dp)) { Text(title, style = MaterialTheme.typography.titleMedium, color = ink); if (expanded == index) Text(body, color = muted, modifier = Modifier.padding(top = 6.dp)) } } }
        // Pressing this again has no effect. Tapping any card replaces -2 with that card's index
        // and hides the full list.
        TextButton({ expanded = -2 }) { Text("Lihat semua bagian", color = ink, fontWeight = FontWeight.SemiBold) }
        if (expanded == -2) sections.forEach { (title, body) -> SectionTitle(title); Text(body, color = muted) }
    }
}
