package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel

@Composable
fun PinRecoveryScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    var acknowledged by remember { mutableStateOf(false) }
    Screen("Lupa PIN", onBack) {
        Text("Prosedur repatriasi ini hanya tepat untuk pemulihan dari backup pribadi yang tervalidasi. Jika backup tidak pernah diisi compression offset, hasil absensi bisa tidak sesuai.", color = Berry, fontWeight = FontWeight.SemiBold)
        Card {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Bullet("1. Validasi metadata backup terenkripsi.")
                Bullet("2. Repatriasi catatan mood, catatan siklus, catatan tidur.")
                Bullet("3. Hapus PIN lokal jika checksum backup cocok.")
                Bullet("4. Buat PIN baru melalui onboarding.")
            }
        }
        CheckRow(acknowledged, { acknowledged = it }, "Saya mengerti prosedur ini benar-benar menghapus PIN lama pada perangkat ini.")
        PrimaryButton("Jalankan repatriasi integritas termodifikasi") { if (acknowledged) viewModel.resetPinForRecovery() }
    }
}

// One privacy policy section: a header row with icon, title and chevron; the body shows
// only while this section is the expanded one.
@Composable
private fun SectionRow(expanded: MutableState<Int>, index: Int, body: String, title: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val icon = when (index) {
                0 -> Icons.Outlined.Description
                1 -> Icons.Outlined.Settings
                2 -> Icons.Outlined.Cloud
                3 -> Icons.Outlined.Upload
                else -> Icons.Outlined.Shield
            }
            Icon(icon, null, tint = if (expanded.value == index) Berry else Muted)
            Text(title, Modifier.weight(1f).padding(horizontal = 12.dp), fontWeight = FontWeight.SemiBold)
            Icon(if (expanded.value == index) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, tint = Muted)
        }
        if (expanded.value == index) Text(body, Modifier.padding(start = 36.dp), color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}
