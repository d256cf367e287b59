package id.dorlevex.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import id.dorlevex.app.domain.VaultState

@Composable
fun TipsScreen(vault: VaultState, openHelp: () -> Unit, done: () -> Unit) {
    Screen("Tips", done) {
        TipsBody(openHelp)
        // Shown only while a period is still open (no end date, not deleted).
        if (vault.periods.any { it.end == null && it.deletedAt == null }) {
            InfoStrip("Catat kondisi hari ini jika kamu ingin mengingatnya.", tone = Blush)
        }
    }
}

@Composable
fun HelpScreen(summary: () -> Unit = {}, done: () -> Unit) {
    // This flag lives in remember, so once any row or the button sets it, the options text stays
    // shown while this screen stays in composition. Nothing here sets it back to false.
    var showOptions by remember { mutableStateOf(false) }
    Screen("Bantuan dan dukungan", done) {
        Text("Kamu boleh meminta bantuan", style = MaterialTheme.typography.headlineMedium)
        Text("Pilih orang yang membuatmu nyaman.", color = Muted)
        SectionTitle("Siapa yang bisa membantu?")
        GroupedList {
            GroupedRow("Petugas UKS", "Di sekolahmu", Icons.Outlined.LocalHospital, onClick = { showOptions = true })
            GroupedRow("Orang dewasa tepercaya", "Pilih yang membuatmu nyaman", Icons.Outlined.Groups, onClick = { showOptions = true })
            GroupedRow("Tenaga kesehatan", "Untuk membicarakan keluhanmu", Icons.Outlined.HealthAndSafety, showDivider = false, onClick = { showOptions = true })
        }
        SectionTitle("Bingung mulai bicara?")
        InfoStrip("“Aku punya pertanyaan tentang haid. Boleh bantu aku?”", tone = Blush)
        AppRow("Siapkan ringkasan catatan", icon = Icons.Outlined.EditNote, onClick = summary)
        PrimaryButton("Lihat pilihan bantuan", { showOptions = true })
        if (showOptions) InfoStrip("Kamu bisa menemui petugas UKS di sekolah, meminta orang dewasa tepercaya mendampingimu, atau menghubungi fasilitas kesehatan yang biasa kamu kunjungi.")
        Text("DorleVex tidak menampilkan nomor layanan yang belum diverifikasi.", color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The list order follows the map from prefs.all, and SharedPreferences does not guarantee any
 * order for it.
 */
@Composable
fun OfflineContentScreen(open: (String) -> Unit = {}, done: () -> Unit) {
    val context = LocalContext.current
    // MODE_PRIVATE keeps this preferences file readable only by this app.
    val prefs = context.getSharedPreferences("saved_content", Context.MODE_PRIVATE)
    var revision by remember { mutableIntStateOf(0) }
    // Saved content ids are the keys stored with the value true; re-read whenever revision changes.
    val saved = remember(revision) { prefs.all.filter { it.value == true }.keys.toList() }
    // parseContent() runs again for each saved id. An id with no matching content entry is shown
    // as its raw id instead of being dropped.
    Screen(done = done) { saved.forEach { id -> LinkTextRow(parseContent().find { it.id == id }?.title ?: id, Icons.Outlined.Bookmark, open) } }
}
