package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Source
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * These lists are index-aligned. videoDurations must be at least as long as videoTitles, because
 * it is read with the same clamped index.
 */
private val videoTitles = listOf("Persiapan haid pertama", "Cara mencatat haid", "Kenali perubahan pubertas")
private val videoDurations = listOf("4:30", "3:10", "4:00")
private val articleTitles = listOf("Seputar Haid", "Cara Mencatat Haid", "Kapan Harus ke Dokter", "Kenali Perubahan Pubertas")

@Composable
fun VideoListScreen(open: (Int) -> Unit, done: () -> Unit) {
    Screen("Video", done) {
        VideoListBody(open = open)
    }
}

@Composable
fun VideoDetailScreen(selected: Int = 0, done: () -> Unit) {
    // Clamps out-of-range input, so 5 shows video 2 and -1 shows video 0. It throws if videoTitles
    // is empty. The mapping list below needs one entry per video, each a valid articleSections
    // index.
    val videoIndex = selected.coerceIn(videoTitles.indices)
    // Each video reuses the sections of its matching article.
    val detail = articleSections[listOf(0, 3, 2)[videoIndex]]
    var showTranscript by rememberSaveable { mutableStateOf(false) }
    // Not saveable, so a recreated screen shows the thumbnail again instead of keeping the failure
    // state. The transcript toggle above survives recreation.
    var failed by remember { mutableStateOf(false) }
    Screen("Video", done) {
        if (failed) EmptyState(Icons.Outlined.CloudOff, "Video belum bisa dibuka", "Pratinjau akan tersedia di mode demonstrasi lewat halaman kutipan sumber.")
        else LessonThumbnail(videoTitles[videoIndex]) { failed = true }
        Text(videoTitles[videoIndex], style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Source, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Column {
                Text("Kemenkes RI via Halodoc", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Caption("Ahli terkait: tim penyusun konten Halodoc")
            }
        }
        // The point count comes from the index, not from the sections: video 0 shows "2 poin
        // utama".
        InfoGraphic(SectionInfographic(videoTitles[videoIndex], videoDurations[videoIndex], "${videoIndex + 2} poin utama"))
        Button({ showTranscript = !showTranscript }, Modifier.fillMaxWidth()) { Text(if (showTranscript) "Sembunyikan transkrip sementara" else "Baca transkrip sementara") }
        if (showTranscript) detail.forEachIndexed { index, section ->
            BodyCard(Modifier.fillMaxWidth()) { Text("${index + 1}. ${section.first}", fontWeight = FontWeight.Bold); Caption(section.second) }
        }
        SourceAttribution("Kemenkes RI", "Rekomendasi kebersihan dan gaya hidup sehat remaja putri")
        SourceAttribution("Halodoc (Kemenkes RI)", "Tanda-tanda pubertas pada anak perempuan")
        AdviceCard(usingMockData, videoIndex)
    }
}

@Composable
fun KnowledgeListScreen(open: (Int) -> Unit, done: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val filtered = filterByQuery(articleTitles, query)
    Screen("Knowledge Hub", done) {
        OutlinedTextField(query, { query = it }, placeholder = { Text("Cari artikel") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (filtered.isEmpty()) {
            EmptyState(Icons.Rounded.MenuBook, "Belum ada artikel", "Artikel baru yang ditinjau akan muncul di sini.")
        } else {
            // indexOf on the full list passes the article's position in articleSections, not its
            // position in the filtered list. With duplicate titles, the first match wins.
            filtered.forEach { title ->
                ContentCard(Icons.Rounded.MenuBook, title, "Artikel singkat") { open(articleTitles.indexOf(title)) }
            }
        }
    }
}

@Composable
fun KnowledgeDetailScreen(selected: Int = 0, done: () -> Unit) {
    // Clamped against articleSections, so articleTitles must be at least as long as
    // articleSections.
    val position = selected.coerceIn(articleSections.indices)
    // Keyed on position, so opening another article starts collapsed.
    var read by rememberSaveable(position) { mutableStateOf(false) }
    Screen("Knowledge Hub", done) {
        Text(articleTitles[position], style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Source, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Kemenkes RI", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        // Counts the sections, so an article with four sections shows "4 langkah utama".
        InfoGraphic(SectionInfographic(articleTitles[position], "Artikel", "${articleSections[position].size} langkah utama"))
        OutlinedButton({ read = !read }, Modifier.fillMaxWidth()) { Text(if (read) "Sembunyikan artikel" else "Baca artikel") }
        if (read) { articleSections[position].forEach { section -> BodyCard(Modifier.fillMaxWidth()) { Text(section.first, fontWeight = FontWeight.Bold); Caption(section.second) } } }
        SourceAttribution("Kemenkes RI", "Seputar Haid")
        AdviceCard(usingMockData, selected)
    }
}
