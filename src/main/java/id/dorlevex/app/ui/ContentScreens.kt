package id.dorlevex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Order matters: each index here selects the same index in articleSections and becomes the
 * "article/<index>" route, so reordering or inserting a title moves all three together.
 */
private val articleTitles = listOf(
    "Mengenal menstruasi pertama",
    "Merawat diri saat haid",
    "Memahami perubahan pubertas",
    "Mencatat gejala dengan nyaman",
)

// Sections of each article, in the same order as articleTitles.
private val articleSections: List<List<Pair<String, String>>> = listOf(
    listOf(
        "Apa yang bisa kamu persiapkan?" to "Siapkan pembalut, celana dalam cadangan, dan tempat menyimpan barang dengan nyaman.",
        "Saat membutuhkan bantuan" to "Bicarakan dengan orang dewasa tepercaya atau petugas UKS jika ada hal yang membuatmu khawatir.",
        "Catat sesuai pengalamanmu" to "Kamu bisa mencatat tanggal dan gejala yang kamu rasakan.",
    ),
    listOf(
        "Beri tubuhmu waktu istirahat" to "Atur jeda saat lelah dan pilih aktivitas yang nyaman.",
        "Siapkan kebutuhanmu" to "Siapkan perlengkapan sebelum pergi.",
        "Kamu boleh meminta bantuan" to "Bicarakan kekhawatiranmu dengan orang yang membuatmu nyaman.",
    ),
    listOf(
        "Kenali perubahan tubuhmu" to "Perkembangan tiap orang dapat berbeda.",
        "Pelan-pelan, sesuai kenyamananmu" to "Kamu boleh belajar lebih dulu tanpa mengisi catatan pribadi.",
        "Tanyakan kepada orang tepercaya" to "Petugas UKS, orang dewasa tepercaya, dan tenaga kesehatan dapat membantu menjawab pertanyaanmu.",
    ),
    listOf(
        "Pilih yang kamu rasakan" to "Catat nyeri dan gejala sesuai pengalamanmu.",
        "Tambahkan catatan bila perlu" to "Tuliskan hal yang ingin kamu ingat. Catatan tambahan bersifat opsional.",
        "Tinjau sebelum menyimpan" to "Tanggal dan catatan dapat diperbaiki. Perkiraan bukan catatan aktual.",
    ),
)

/**
 * Titles double as the keys looked up in titleVideoUrls, so renaming one changes which URL is
 * found.
 */
private val videoTitles = listOf(
    "Persiapan haid pertama",
    "Cara mencatat haid",
    "Kenali perubahan pubertas",
)

// Infographic titles paired with their image ids.
private val infographicItems = listOf(
    "Isi tas siaga haid" to "pouch",
    "Langkah mencatat haid" to "calendar",
    "Perubahan saat pubertas" to "education",
    "Kapan meminta bantuan" to "tanner",
)

/**
 * Opens on the "Artikel" tab with no listener for tab changes.
 */
@Composable fun EducationScreen(navigate: (String) -> Unit) =
    EducationScreen(navigate = navigate, initialCategory = "Artikel")

/**
 * categoryChanged fires only on a tab click, never for initialCategory itself.
 */
@Composable fun EducationScreen(navigate: (String) -> Unit, initialCategory: String, categoryChanged: (String) -> Unit = {}) {
    var query by rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps the restored tab after recreation; a later initialCategory value does
    // not reset it.
    var category by rememberSaveable { mutableStateOf(initialCategory) }
    // An item shows only when its title contains the query, ignoring case; an empty query matches
    // every item, because each words list begins with the title.
    val matches: (String, List<String>) -> Boolean = { label, words -> label.contains(query, true) && words.any { it.contains(query, true) } }
    Screen(spacing = 12.dp) {
        ScreenHeader("Belajar", "Baca artikel, tonton video, dan cek infografis.")
        SearchTextField(query = query, onQueryChange = { query = it }, label = "Cari")
        // indexOf gives -1 for an unknown category; coercing to 0 highlights "Artikel", which
        // matches the else branch below.
        TabRow(selectedTabIndex = listOf("Artikel", "Video", "Infografis").indexOf(category).coerceAtLeast(0)) {
            listOf("Artikel", "Video", "Infografis").forEach { label ->
                Tab(
                    selected = category == label,
                    onClick = {
                        category = label
                        categoryChanged(label)
                    },
                    text = { Text(label) },
                )
            }
        }
        when (category) {
            "Video" -> videoTitles.mapIndexedNotNull { index, title ->
                val videoId = youtubeVideoId(titleVideoUrls[title])
                val words = listOf(title, VideoSourceType.Youtube.label, CONTENT_REVIEW_LABEL)
                if (matches(title, words)) VideoEmbedRow(title, VideoSourceType.Youtube.label, videoId, CONTENT_REVIEW_LABEL) else null
            }
            "Infografis" -> infographicItems.mapNotNull { (title, id) ->
                if (matches(title, listOf(title, "Gambar PNG", "Teks alternatif"))) {
                    StaticInfographicCard(title, id, "Gambar PNG", Modifier)
                } else {
                    null
                }
            }
            else -> articleTitles.mapIndexedNotNull { index, title ->
                val summary = articleSections[index].joinToString(" ") { "${it.first} ${it.second}" }
                if (matches(title, listOf(title, summary))) ArticleCard(title, summary) { navigate("article/$index") } else null
            }
        }.ifEmpty { matchText(query) }
        Text(CONTENT_REVIEW_LABEL, style = MaterialTheme.typography.bodySmall)
    }
}
