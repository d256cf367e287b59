/*
 * Builds the Compose screens for education content, saved reading, help, profile editing, consent
 * and privacy, and app PIN settings. Content comes from fixed lists in this file: article titles
 * and sections, video titles and infographics. An item's position in its list is the number
 * carried in routes such as "video:1" or "infographic:2", and the detail screens clamp that number
 * back into range. Screens never navigate themselves; they call a navigate, open or done callback
 * with a route string. Saved items are boolean flags in the "saved_content" shared preferences,
 * keyed by ids like "article:0", written by SaveContentButton and read back by the offline list.
 * Profile, consent and PIN changes go through MainViewModel, and the PIN dialogs and PIN entry
 * screen close only when the view model's call returns true.
 */
package id.dorlevex.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.Source
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.Experience
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultState
import java.time.ZoneId
import kotlin.collections.chunked
import kotlin.collections.distinct
import kotlin.collections.listOf
import kotlin.collections.withIndex
import kotlin.text.contains
import kotlin.text.take

/**
 * Titles in reading order. A title's position indexes articleSections, the read-time list in
 * ArticleScreen and the "article:N" save keys. ArticleList opens an article by passing its title,
 * which ArticleScreen looks up here with indexOf. The text there must therefore match these
 * strings exactly, or the first article is shown instead.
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
 * A video's position is the index carried in "video:N" routes and save keys. It also indexes
 * videoDurations and the article-section mapping in VideoLessonScreen, so those lists must keep
 * the same order and length.
 */
private val videoTitles = listOf(
    "Persiapan haid pertama",
    "Cara mencatat haid",
    "Kenali perubahan pubertas",
)

// Infographic titles paired with their image ids.
/**
 * Each pair is a title and its illustration key. The list order fixes the index passed to open, so
 * reordering changes which item opens.
 * Each pair is a title and an illustration kind. The list order gives the index that the detail
 * screen receives as selected.
 */
private val infographicItems = listOf(
    "Isi tas siaga haid" to "pouch",
    "Langkah mencatat haid" to "calendar",
    "Perubahan saat pubertas" to "education",
    "Kapan meminta bantuan" to "tanner",
)

/**
 * A call that passes only navigate resolves to this overload, because Kotlin prefers the candidate
 * that leaves no default parameters unfilled; it opens on the article category. The two-argument
 * form below defaults initialCategory to an empty string, which falls through to the tips body.
 */
@Composable fun EducationScreen(navigate: (String) -> Unit) =
    EducationScreen(navigate = navigate, initialCategory = "Artikel")

// Education screen: a header with a shortcut to saved reading, a search field,
// a row of category chips, and the body for the chosen category.
@Composable
fun EducationScreen(navigate: (String) -> Unit, initialCategory: String = "", categoryChanged: (String) -> Unit = {}) {
    // Both values survive configuration changes. initialCategory is read only when the state is
    // first created, so a later change to that argument does not switch the category on screen.
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(initialCategory) }
    Screen {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Edukasi", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            // The bookmark icon and the saved-reading row at the bottom lead to the same offline
            // route.
            IconButton(onClick = { navigate("offline") }) { Icon(Icons.Outlined.Bookmark, null) }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Cari") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
            shape = ControlShape,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(unfocusedContainerColor = SupportSurface),
        )
        // The label strings double as the category keys matched in the when below, so renaming a
        // chip means renaming its branch too.
        val categories = listOf("Artikel" to Icons.Outlined.Article, "Video" to Icons.Outlined.PlayArrow, "Infografik" to Icons.Outlined.Image, "Tips" to Icons.Outlined.Lightbulb)
        Row(androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Selection is drawn by comparing each label with the current category: the chosen
            // chip is filled and bordered in Berry, and the others are white with a soft outline.
            // A click updates local state first, then reports the label to the caller.
            categories.forEach { (item, icon) ->
                Surface(
                    onClick = {
                        category = item
                        categoryChanged(item)
                    },
                    shape = ControlShape,
                    color = if (category == item) Berry else Color.White,
                    border = BorderStroke(1.dp, if (category == item) Berry else OutlineSoft),
                ) {
                    Row(Modifier.padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(icon, null, Modifier.size(18.dp))
                        Text(item, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Routes differ by kind: videos and infographics pass their list index, while articles
        // pass their title. Any category other than the three named ones, including the empty
        // default, shows the tips body. That body receives navigate so its rows can open their own
        // routes.
        when (category) {
            "Video" -> VideoListBody(query, { id -> navigate("video:$id") })
            "Infografik" -> InfographicListBody(query, { id -> navigate("infographic:$id") })
            "Artikel" -> ArticleList(query, { id -> navigate("article:$id") })
            else -> TipsBody({ navigate("help") }, navigate)
        }
        AppRow("Bacaan tersimpan", "Bisa dibuka offline", Icons.Outlined.BookmarkBorder, onClick = { navigate("offline") })
    }
}

// Click handler of one education category item: selects it and reports the change.
private fun onEducationCategoryClick(
    item: String,
    categoryChanged: (String) -> Unit,
    category: MutableState<String>
) {
    category.value = item
    categoryChanged(item)
}

// Content of one education category item: icon and label, white when selected, muted otherwise.
@Composable
private fun EducationCategoryItemContent(
    item: String,
    icon: ImageVector,
    category: MutableState<String>
) {
    // heightIn keeps each item at least 48 dp tall whatever the label size.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the text share one tint rule, so the whole item changes colour together
        // when the category state equals this item.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (category.value == item) Color.White else Muted
        )
        Text(
            item,
            color = if (category.value == item) Color.White else Muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Lists the reading articles, filtered by the search query, and draws each one as a card.
@Composable
private fun ArticleList(query: String, open: (String) -> Unit) {
    // These titles are written out again here rather than taken from articleTitles, each paired
    // with its subtitle line. An empty or blank query keeps all four; otherwise a title stays if
    // it contains the query, ignoring case.
    val items = listOf(
        "Mengenal menstruasi pertama" to "Panduan dasar · 4 menit baca",
        "Merawat diri saat haid" to "3 menit baca",
        "Memahami perubahan pubertas" to "5 menit baca",
        "Mencatat gejala dengan nyaman" to "3 menit baca",
    ).filter { query.isBlank() || it.first.contains(query, ignoreCase = true) }
    // The not-found strip is drawn in place of the cards; nothing else follows it when the list is
    // empty.
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    // The "Untuk kamu" heading goes between the first and second cards, and only on the unfiltered
    // list, since with a query the second card may be any match.
    items.forEachIndexed { index, (title, detail) ->
        if (index == 1 && query.isBlank()) SectionTitle("Untuk kamu")
        // The featured article is tinted, has no border, and gets a larger picture and padding. It
        // is chosen by exact title, not by position.
        val tinted = title == "Mengenal menstruasi pertama"
        Surface(
            onClick = { open(title) },
            shape = cardShape,
            color = if (tinted) blush else Color.White,
            border = if (tinted) null else BorderStroke(1.dp, outlineSoft),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(if (tinted) 12.dp else 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The picture is chosen from words in the title: "pubertas" gives the tanner
                // scene, "gejala" the journal scene, and anything else the education scene.
                // Example: "Mencatat gejala dengan nyaman" has no "pubertas", so it takes the
                // journal scene.
                val scene = when {
                    title.contains("pubertas") -> "tanner"
                    title.contains("gejala") -> "journal"
                    else -> "education"
                }
                Illustration(scene, Modifier.size(if (tinted) 116.dp else 68.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(detail, style = MaterialTheme.typography.bodyMedium, color = muted)
                }
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = muted
                )
            }
        }
    }
}

/**
 * Save toggle shared by articles, videos and infographics. The id is the preference key, for
 * example "article:2". OfflineContentScreen later lists every key whose stored value is true.
 */
@Composable
private fun SaveContentButton(id: String, label: String = "Simpan untuk dibaca nanti", modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("saved_content", Context.MODE_PRIVATE)
    // Keyed on id, so switching to a different item re-reads that item's stored flag instead of
    // keeping the previous one.
    val saved = remember(id) { mutableStateOf(prefs.getBoolean(id, false)) }
    // Unsaving writes false rather than removing the key; the offline list filters on true, so
    // such items drop out of it. apply() updates the preferences in memory and writes to disk
    // without blocking the click.
    SecondaryButton(
        label = if (saved.value) "Tersimpan · Hapus dari simpanan" else label,
        onClick = {
            saved.value = !saved.value
            prefs.edit().putBoolean(id, saved.value).apply()
        },
        modifier = modifier,
    )
}

/**
 * The default argument opens the first article.
 */
@Composable
fun ArticleScreen(article: String = articleTitles.first(), done: () -> Unit) {
    // indexOf returns -1 for an unknown title, and coerceAtLeast turns that into 0, so an
    // unmatched route shows the first article rather than failing.
    val index = articleTitles.indexOf(article).coerceAtLeast(0)
    val title = articleTitles[index]
    val sections = articleSections[index]
    // Minutes per article by index, matching the subtitles in ArticleList; for example, index 2
    // shows 5.
    val readMinutes = listOf(4, 3, 5, 3)
    Screen("Artikel", done, scrollable = true) {
        Text("PANDUAN DASAR", color = Berry, style = MaterialTheme.typography.labelMedium)
        Text(title, style = MaterialTheme.typography.headlineLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Icon(DesignIcons.menuBook, contentDescription = null, tint = Muted)
            Text("${readMinutes[index]} menit baca", color = Muted)
        }
        Surface(shape = CardShape, color = Blush) {
            // Index 2 uses the tanner picture, index 3 the journal picture, and indexes 0 and 1
            // the calendar.
            Illustration(
                kind = when (index) { 2 -> "tanner"; 3 -> "journal"; else -> "calendar" },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            )
        }
        sections.forEach { (head, body) ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle(head)
                Text(body, color = Muted)
            }
        }
        // Saved under the clamped index, for example "article:0". The offline list turns that back
        // into a title and reopens the article by that title.
        SaveContentButton("article:$index")
    }
}

// Video list: heading, the topics matching the search query and a card for each topic.
@Composable
private fun VideoListBody(query: String = "", open: (Int) -> Unit) {
    Text("Belajar lewat video", style = MaterialTheme.typography.titleLarge)
    Text("Pilih video untuk melihat detail.", color = muted, style = MaterialTheme.typography.bodyMedium)
    // withIndex is applied before filtering, so each video keeps its position in videoTitles and a
    // filtered result still opens the right video. There is no blank check: an empty query is
    // contained in every title, so all three show.
    val items = videoTitles.withIndex().filter { it.value.contains(query, ignoreCase = true) }
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    items.forEach { (index, title) ->
        Surface(onClick = { open(index) }, shape = controlShape, color = Color.White, border = BorderStroke(1.dp, outlineSoft)) { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                // Index 0 uses the education picture, index 1 the calendar, and every other index
                // the tanner picture. The play icon sits over the picture's lower-left corner.
                Illustration(
                    when (index) {
                        0 -> "education"
                        1 -> "calendar"
                        else -> "tanner"
                    },
                    Modifier.size(100.dp),
                )
                Icon(Icons.Outlined.PlayCircle, null, Modifier.align(Alignment.BottomStart).size(32.dp), tint = berry)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Panduan dasar", color = educationAccent, style = MaterialTheme.typography.bodySmall)
                Text(title, fontWeight = FontWeight.SemiBold)
                Text("Lihat panduan", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = muted)
        } }
    }
}

/**
 * Knowledge hub titles. Their positions select the sections read from articleSections in
 * KnowledgeDetailScreen.
 */
private val knowledgeTitles = listOf("Seputar Haid", "Cara Mencatat Haid", "Kapan Harus ke Dokter", "Kenali Perubahan Pubertas")

/**
 * Durations as display text, one per entry of videoTitles, read by the same index.
 */
private val videoDurations = listOf("4:30", "3:10", "4:00")

/**
 * Hosts the video list without a search field. The body receives an empty query, so every video is
 * shown.
 */
@Composable
fun VideoListScreen(open: (Int) -> Unit, done: () -> Unit) {
    Screen("Video", done) {
        VideoListBody(open = open)
    }
}

/**
 * Lesson page for one video: a player area, a source line, a summary card, an optional transcript
 * built from article sections, and source captions.
 */
@Composable
private fun VideoLessonScreen(selected: Int = 0, done: () -> Unit) {
    // Clamps the incoming index into the video list, so -1 becomes 0 and 7 becomes 2. With the
    // mapping below, video 1 reads articleSections[3].
    val videoIndex = selected.coerceIn(videoTitles.indices)
    // Each video reuses the sections of its matching article.
    val detail = articleSections[listOf(0, 3, 2)[videoIndex]]
    // The transcript toggle survives configuration changes. The failure flag uses plain remember
    // and resets when the composable is recreated.
    var showTranscript by rememberSaveable { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Screen("Video", done) {
        // Tapping the picture sets failed, which replaces the picture with an empty state; nothing
        // on this screen sets it back.
        if (failed) EmptyState(Icons.Outlined.CloudOff, "Video belum bisa dibuka", "Pratinjau akan tersedia di mode demonstrasi lewat halaman kutipan sumber.")
        else Surface(onClick = { failed = true }, shape = CardShape, color = Lilac) { SimpleIllustration("calendar", 180.dp) }
        Text(videoTitles[videoIndex], style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Source, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Column {
                Text("Kemenkes RI via Halodoc", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Caption("Ahli terkait: tim penyusun konten Halodoc")
            }
        }
        // The summary line combines the video's duration with a count of videoIndex + 2, so video
        // 0 reads "2 poin utama" and video 2 reads "4 poin utama".
        InfoGraphic(SectionInfographic(videoTitles[videoIndex], videoDurations[videoIndex], "${videoIndex + 2} poin utama"))
        // The button label flips with the toggle, and the section cards below are numbered from 1.
        Button({ showTranscript = !showTranscript }, Modifier.fillMaxWidth()) { Text(if (showTranscript) "Sembunyikan transkrip sementara" else "Baca transkrip sementara") }
        if (showTranscript) detail.forEachIndexed { index, section ->
            BodyCard(Modifier.fillMaxWidth()) { Text("${index + 1}. ${section.first}", fontWeight = FontWeight.Bold); Caption(section.second) }
        }
        SourceAttribution("Kemenkes RI", "Rekomendasi kebersihan dan gaya hidup sehat remaja putri")
        SourceAttribution("Halodoc (Kemenkes RI)", "Tanda-tanda pubertas pada anak perempuan")
    }
}

@Composable
fun KnowledgeListScreen(open: (Int) -> Unit, done: () -> Unit) {
    // Plain remember, so the query is lost on a configuration change.
    var query by remember { mutableStateOf("") }
    // Filtering runs on every recomposition from the current query; an empty query matches every
    // title.
    val filtered = filterByQuery(knowledgeTitles, query)
    Screen("Knowledge Hub", done) {
        OutlinedTextField(query, { query = it }, placeholder = { Text("Cari artikel") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (filtered.isEmpty()) {
            EmptyState(Icons.Rounded.MenuBook, "Belum ada artikel", "Artikel baru yang ditinjau akan muncul di sini.")
        } else {
            // indexOf maps a filtered title back to its position in the full list, so a result
            // opens the right detail even when earlier titles are hidden.
            filtered.forEach { title ->
                ContentCard(Icons.Rounded.MenuBook, title, "Artikel singkat") { open(knowledgeTitles.indexOf(title)) }
            }
        }
    }
}

@Composable
fun KnowledgeDetailScreen(selected: Int = 0, done: () -> Unit) {
    // Clamped against articleSections, so knowledgeTitles must be at least as long as
    // articleSections.
    val position = selected.coerceIn(articleSections.indices)
    // Keyed on position, so moving to another entry starts with the article collapsed; the state
    // also survives configuration changes.
    var read by rememberSaveable(position) { mutableStateOf(false) }
    Screen("Knowledge Hub", done) {
        Text(knowledgeTitles[position], style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Source, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Kemenkes RI", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        // The count is the number of sections for that entry, which is three for each current
        // entry.
        InfoGraphic(SectionInfographic(knowledgeTitles[position], "Artikel", "${articleSections[position].size} langkah utama"))
        OutlinedButton({ read = !read }, Modifier.fillMaxWidth()) { Text(if (read) "Sembunyikan artikel" else "Baca artikel") }
        if (read) { articleSections[position].forEach { section -> BodyCard(Modifier.fillMaxWidth()) { Text(section.first, fontWeight = FontWeight.Bold); Caption(section.second) } } }
        SourceAttribution("Kemenkes RI", "Seputar Haid")
    }
}

/**
 * Keeps input order and matches by substring, ignoring case; an empty query keeps every item.
 */
private fun filterByQuery(items: List<String>, query: String): List<String> = items.filter { it.contains(query, ignoreCase = true) }

@Composable
private fun ContentCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    AppRow(title, subtitle, icon, onClick = onClick)
}

// Title, a short label and a count line, drawn by InfoGraphic as one summary card.
private class SectionInfographic(val title: String, val label: String, val summary: String)

/**
 * Draws a SectionInfographic as a lilac card: the title on one line, then the label and summary
 * joined by a middle dot, for example "3:10 · 3 poin utama".
 */
@Composable
private fun InfoGraphic(info: SectionInfographic) {
    AppCard(containerColor = lilac) {
        Text(info.title, style = MaterialTheme.typography.titleMedium)
        Text("${info.label} · ${info.summary}", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Thin wrapper that forwards the modifier and content to AppCard.
 */
@Composable
private fun BodyCard(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    AppCard(modifier, content = content)
}

/**
 * Renders one source line as "Sumber: source · title" in small muted text.
 */
@Composable
private fun SourceAttribution(source: String, title: String) {
    Text("Sumber: $source · $title", color = muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun InfographicListBody(query: String = "", open: (Int) -> Unit) {
    // Shared by the education tab and InfographicListScreen. Filtering looks at the title only,
    // and withIndex keeps the original indexes, so each card opens its own position.
    val items = infographicItems.withIndex().filter { it.value.first.contains(query, ignoreCase = true) }
    SectionTitle("Panduan visual")
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    // Two cards per row
    items.chunked(2).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Each card has weight 1f, so a lone card in the last row of an odd-sized result takes
            // the full row width.
            row.forEach { indexed ->
                val index = indexed.index
                val (title, illo) = indexed.value
                Surface(
                    onClick = { open(index) },
                    modifier = Modifier.weight(1f),
                    shape = CardShape,
                    color = Color.White,
                    border = androidx.compose.foundation.BorderStroke(1.dp, OutlineSoft)
                ) {
                    Column(
                        Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Calendar and tanner pictures sit on lilac; all other kinds sit on blush.
                        Surface(shape = ControlShape, color = if (illo == "calendar" || illo == "tanner") Lilac else Blush) {
                            Illustration(illo, Modifier.fillMaxWidth().height(140.dp))
                        }
                        // minLines reserves two lines, so a short title lines up with a wrapped
                        // title beside it.
                        Text(title, minLines = 2, style = MaterialTheme.typography.titleSmall)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Infografik", Modifier.weight(1f), color = Muted, style = MaterialTheme.typography.bodySmall)
                            // This bookmark icon has no click action; saving happens on the detail
                            // screen.
                            Icon(Icons.Outlined.BookmarkBorder, null, Modifier.size(22.dp), tint = Muted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * List screen that wraps the grid body with an empty query, so every infographic is shown.
 */
@Composable fun InfographicListScreen(open: (Int) -> Unit, done: () -> Unit) = Screen("Infografik", done) { InfographicListBody(open = open) }

@Composable
fun InfographicDetailScreen(selected: Int = 0, done: () -> Unit) {
 // Clamped so any route number opens a real item: 9 opens the last infographic and -1 the first.
 val index = selected.coerceIn(infographicItems.indices)
 val (title, kind) = infographicItems[index]
 // Zoom state uses plain remember. It is passed down to the content's Perbesar button, which sets
 // it, and read here to show the dialog.
 val expanded = remember { mutableStateOf(false) }
 Screen("Infografik", done) {
  InfographicDetailContent(title, index, kind, expanded)
 }
 // usePlatformDefaultWidth = false lets the card span the window width instead of the platform
 // dialog width. Tapping outside and the close button both clear the same flag.
 if (expanded.value) Dialog(onDismissRequest = { expanded.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  // The semantics label gives screen readers the infographic's title for the dialog.
  Card(Modifier.fillMaxWidth().semantics { contentDescription = "Dialog infografik $title" }, shape = CardShape, colors = CardDefaults.cardColors(Color.White)) {
   Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    SimpleIllustration(kind, 360.dp)
    Button(onClick = { expanded.value = false }, modifier = Modifier.fillMaxWidth()) { Text("Tutup infografik") }
   }
  }
 }
}

/**
 * Fixed four-item supply grid shown for infographic 0, with two items per row. Each item pairs a
 * label with the picture kind passed to Illustration.
 */
@Composable private fun SuppliesGrid() {
 val items = listOf("Pembalut" to "pad", "Celana dalam cadangan" to "underwear", "Kantong penyimpanan" to "pouch", "Tisu" to "tissue")
 items.chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { row.forEach { (name, kind) -> Surface(Modifier.weight(1f), CardShape, SupportSurface) { Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { Illustration(kind, Modifier.fillMaxWidth().height(150.dp)); Text(name, color = Ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, minLines = 2) } } } } }
}

/**
 * Full-width picture at the given height.
 */
@Composable
private fun SimpleIllustration(kind: String, height: Dp) {
    Illustration(kind, Modifier.fillMaxWidth().height(height))
}

@Composable
private fun ColumnScope.InfographicDetailContent(title: String, index: Int, kind: String, expanded: MutableState<Boolean>) {
    // Index 0 gets its own subtitle, and every other infographic shares a generic one. The save
    // key is "infographic:N" with the clamped index, the same form the offline list reads.
    PageHeading(title, if (index == 0) "Persiapan sederhana untuk dibawa saat beraktivitas." else "Panduan visual untukmu.")
    InfographicBody(index, kind)
    Text("Sesuaikan dengan kebutuhan dan kenyamananmu.", color = muted, style = MaterialTheme.typography.bodyMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("Perbesar", { expanded.value = true }, Modifier.weight(1f))
        SaveContentButton("infographic:$index", "Simpan", Modifier.weight(1f))
    }
}

@Composable
private fun InfographicScreenContent(title: String, expanded: MutableState<Boolean>, index: Int, kind: String) {
    // Wraps the body in its own Screen whose back action only clears the zoom flag.
    Screen(title, { expanded.value = false }) {
        InfographicBody(index, kind)
    }
}

@Composable
private fun InfographicBody(index: Int, kind: String) {
    // Index 0 shows the supplies grid and no article sections. Indexes 1 to 3 draw the picture,
    // then article sections picked through the mapping below. The index must be within 0..3
    // because the mapping list has four entries, and the detail screen clamps it before calling.
    if (index == 0) {
        SuppliesGrid()
    } else {
        Illustration(kind, Modifier.fillMaxWidth().height(200.dp))
        // Maps each infographic to the article section it illustrates.
        articleSections[listOf(0, 3, 2, 0)[index]].forEachIndexed { itemIndex, item ->
            AppCard(containerColor = if (itemIndex % 2 == 0) supportSurface else lilac) {
                // Cards alternate colour by position, even ones on the support surface and odd
                // ones on lilac, and are numbered from 1. For example, infographic 2 shows article
                // 2's sections, and its second card reads "2 · Pelan-pelan, sesuai kenyamananmu".
                Text("${itemIndex + 1} · ${item.first}", style = MaterialTheme.typography.titleMedium)
                Text(item.second, color = muted)
            }
        }
    }
}

/**
 * Used by the education tab and TipsScreen. With a navigate callback the three habit rows open
 * their own routes; without one, every row opens help.
 */
@Composable
private fun TipsBody(openHelp: () -> Unit, navigate: ((String) -> Unit)? = null) {
    Text("Tips untuk hari ini", style = MaterialTheme.typography.titleLarge)
    Surface(shape = cardShape, color = blush) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Illustration("wellness", Modifier.fillMaxWidth().height(180.dp))
            Text("Tenangkan ritme harimu", style = bannerTitleStyle)
            Text("Beri dirimu jeda, pakai produk yang nyaman, dan catat apa pun yang ingin kamu bicarakan.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    SectionTitle("Kebiasaan sederhana")
    listOf("Siapkan perlengkapan sebelum pergi", "Catat gejala yang ingin kamu ingat", "Bicarakan kekhawatiranmu dengan orang tepercaya").forEachIndexed { index, item ->
        val tipsAction: () -> Unit = {
            if (navigate == null) {
                openHelp()
            } else {
                // The route list runs parallel to the habit list: row 0 opens infographic 0 (the
                // supplies grid), row 1 the symptom route, and row 2 help.
                navigate(listOf("infographic:0", "symptom", "help")[index])
            }
        }
        // The icon is picked by the same row index as the route.
        AppRow(item, icon = when (index) { 0 -> Icons.Outlined.ShoppingBag; 1 -> Icons.Outlined.EditNote; else -> Icons.Outlined.ChatBubbleOutline }, onClick = tipsAction)
    }
    // This button always uses openHelp, whether or not navigate was given.
    TextButton(onClick = openHelp) { Text("Cari bantuan terdekat") }
}

private val bannerTitleStyle: TextStyle
    @Composable get() = MaterialTheme.typography.headlineSmall

@Composable
fun TipsScreen(vault: VaultState, openHelp: () -> Unit, done: () -> Unit) {
    // Passes no navigate to TipsBody, so every habit row here opens help.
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
    // Each of the three helper rows and the main button only set this flag, which reveals the
    // options strip below; no control hides it again.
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
        // summary defaults to doing nothing, so this row has no effect unless the caller passes a
        // callback.
        AppRow("Siapkan ringkasan catatan", icon = Icons.Outlined.EditNote, onClick = summary)
        PrimaryButton("Lihat pilihan bantuan", { showOptions = true })
        if (showOptions) InfoStrip("Kamu bisa menemui petugas UKS di sekolah, meminta orang dewasa tepercaya mendampingimu, atau menghubungi fasilitas kesehatan yang biasa kamu kunjungi.")
        Text("DorleVex tidak menampilkan nomor layanan yang belum diverifikasi.", color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun OfflineContentScreen(open: (String) -> Unit = {}, done: () -> Unit) {
    // Lists the items saved by SaveContentButton from the same preferences file, with open and
    // remove actions for each.
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("saved_content", Context.MODE_PRIVATE)
    // revision exists only to invalidate the remembered key list. Removing an item increments it,
    // which makes the list below be read again from the preferences.
    val revision = remember { mutableIntStateOf(0) }
    // Saved content ids are the keys stored with the value true; re-read whenever revision changes.
    val saved = remember(revision.intValue) { prefs.all.filter { it.value == true }.keys.toList() }
    Screen(onBack = done) { offlineSavedContent(saved, done, open, prefs, revision) }
}

/**
 * Each saved id is decoded back into a display title by its prefix, and the two row buttons either
 * open the item or delete its key.
 */
@Composable
fun ColumnScope.offlineSavedContent(saved: List<String>, done: () -> Unit, open: (String) -> Unit, prefs: SharedPreferences, revision: MutableIntState) {
    PageHeading("Bacaan tersimpan", "Panduan yang kamu simpan bisa dibuka offline.")
    // When nothing is saved, this shows an illustration, a message and a button that leaves
    // through done; the loop below then draws nothing.
    if (saved.isEmpty()) {
        Illustration("book", Modifier.fillMaxWidth().height(200.dp)); Text("Belum ada bacaan tersimpan.", color = muted); PrimaryButton("Jelajahi edukasi", done)
    }
    saved.forEach { id ->
        // The number after the colon selects the title; out-of-range or missing falls back to the first.
        val index = id.substringAfter(":").toIntOrNull() ?: 0
        // The prefix decides which title list is used: "article:" uses articleTitles,
        // "infographic:" or the bare id "supplies" uses infographicItems, and anything else uses
        // videoTitles. Example: "supplies" has no colon, so substringAfter returns the whole
        // string and toIntOrNull gives null. That yields index 0 and the first infographic title.
        val title = when {
            id.startsWith("article:") -> articleTitles.getOrElse(index) { articleTitles.first() }
            id.startsWith("infographic:") || id == "supplies" -> infographicItems.getOrElse(index) { infographicItems.first() }.first
            else -> videoTitles.getOrElse(index) { videoTitles.first() }
        }
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the "supplies" id gets the pouch picture; every other saved item shows the
                // education picture.
                Illustration(if (id == "supplies") "pouch" else "education", Modifier.size(76.dp)); Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(title, fontWeight = FontWeight.SemiBold); Text("Tersimpan · Tersedia offline", color = muted, style = MaterialTheme.typography.bodySmall) }
            }
            Row {
                TextButton({ openOfflineLink(open, id, title) }) { openLabel() }
                // Removing deletes the key, then increments revision so the list above is
                // recomputed without this id.
                TextButton({ prefs.edit().remove(id).apply(); revision.intValue++ }) { removeLabel() }
            }
        }
    }
}

@Composable
private fun openLabel() {
    Text("Buka")
}

@Composable
private fun removeLabel() {
    Text("Hapus")
}

// Maps an offline content id to the target it opens, then opens it.
private fun openOfflineLink(open: (String) -> Unit, id: String?, title: String) {
    // Articles are reopened by title, which ArticleScreen matches with indexOf. "supplies" and
    // "video-guide" map to fixed routes. Any other id, such as "video:1" or "infographic:2", is
    // already a route and passes through unchanged. The id must be non-null here.
    val target = when {
        id!!.startsWith("article:") -> "article:$title"
        id == "supplies" -> "infographic:0"
        id == "video-guide" -> "video:0"
        else -> id
    }
    open(target)
}

@Composable
fun ProfileScreen(vault: VaultState, pinEnabled: Boolean, navigate: (String) -> Unit) {
    // Picks the newest Tanner record by recordedAt among those not marked deleted. The result is
    // null when there is none, and the summary row then reads "Belum diisi".
    val tanner = vault.tannerRecords.filterNot { it.deletedAt != null }.maxByOrNull { it.recordedAt }
    Screen(spacing = 8.dp) {
        profileScreenContent(tanner, navigate, vault)
    }
}

// Profile screen content: the header, the tanner summary row and the grouped settings lists.
@Composable
internal fun ColumnScope.profileScreenContent(tanner: TannerRecord?, navigate: (String) -> Unit, vault: VaultState) {
    // Reads only from the vault and the chosen Tanner record, and reports every action as a route
    // string through navigate.
    Text("Profil", style = MaterialTheme.typography.headlineMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(72.dp), CircleShape, blush) {
            Box(contentAlignment = Alignment.Center) {
                // The avatar letter is the first character of the nickname. Only a null nickname
                // falls back to "C", so an empty nickname shows no letter.
                Text((vault.profile.nickname ?: "C").take(1), color = berry, style = MaterialTheme.typography.headlineLarge)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(vault.profile.nickname ?: "Teman DorleVex", style = MaterialTheme.typography.titleLarge)
            Text(if (vault.cloud.enabled) "Akun cloud aktif" else "Mode perangkat", color = muted, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                onClick = { navigate("edit_profile") },
                modifier = Modifier.heightIn(36.dp),
                contentPadding = PaddingValues(0.dp)
            ) { Text("Edit identitas") }
        }
    }
    // The summary reads "Payudara X · Rambut pubis Y", with "—" for a null stage. For example,
    // breast stage 3 with no pubic-hair stage gives "Payudara 3 · Rambut pubis —".
    AppRow("Perkiraan Tanner", tanner?.let { "Payudara ${it.breastStage ?: "—"} · Rambut pubis ${it.pubicHairStage ?: "—"}" } ?: "Belum diisi", Icons.Outlined.BarChart, onClick = { navigate("tanner") })

    SectionTitle("Catatan dan akun")
    GroupedList {
        GroupedRow("Akun dan keamanan", icon = DesignIcons.lock, chevron = true, onClick = { navigate("auth_security") })
        GroupedRow("Penyimpanan cloud", icon = Icons.Outlined.Cloud, chevron = true, onClick = { navigate("cloud") })
        // The last row of each group passes showDivider = false. If you reorder rows, move that flag
        // to whichever row ends up last.
        GroupedRow("Kelola data", icon = Icons.Outlined.Description, showDivider = false, chevron = true, onClick = { navigate("data") })
    }

    SectionTitle("Kenyamanan")
    GroupedList {
        GroupedRow("Pengingat", icon = DesignIcons.notifications, chevron = true, onClick = { navigate("reminders") })
        GroupedRow("Kunci aplikasi", icon = DesignIcons.lock, showDivider = false, chevron = true, onClick = { navigate("pin") })
    }

    SectionTitle("Privasi dan bantuan")
    GroupedList {
        GroupedRow("Persetujuan pengguna", icon = Icons.Outlined.Shield, chevron = true, onClick = { navigate("privacy") })
        GroupedRow("Kebijakan privasi", icon = Icons.Outlined.Description, chevron = true, onClick = { navigate("policy") })
        GroupedRow("Bantuan dan dukungan", icon = Icons.Outlined.HelpOutline, showDivider = false, chevron = true, onClick = { navigate("help") })
    }
    TextButton(
        onClick = { navigate("about") },
        contentPadding = PaddingValues(0.dp)
    ) { Text("Tentang aplikasi") }
}

// Opens the Tanner intro when no record exists yet, otherwise the result screen.
private fun profileScreenNavigate(navigate: (String) -> Unit, tanner: TannerRecord?) = navigate(
    if (tanner == null) "tanner_intro" else "tanner_result",
)

@Composable
private fun EditProfileDraftScreen(
    vault: VaultState,
    viewModel: MainViewModel,
    done: () -> Unit,
) {
    // A null nickname or age becomes empty text so the draft is non-null, and saveEditedProfile
    // turns blank values back into null. The drafts survive configuration changes, while the two
    // menu flags use plain remember and close on recreation.
    val nickname = rememberSaveable { mutableStateOf(vault.profile.nickname.orEmpty()) }
    val ageBand = rememberSaveable { mutableStateOf(vault.profile.ageBand.orEmpty()) }
    val experience = rememberSaveable { mutableStateOf(vault.profile.experience) }
    val timezone = rememberSaveable { mutableStateOf(vault.profile.timezone) }
    val zoneMenu = remember { mutableStateOf(false) }
    val experienceMenu = remember { mutableStateOf(false) }
    Screen("Ubah profil", done, scrollable = true) {
        // Each draft state is passed as an object, so editProfileContent writes straight into the
        // states created here.
        editProfileContent(
            nickname = nickname,
            model = viewModel,
            vault = vault,
            age = ageBand,
            experience = experience,
            timezone = timezone,
            done = done,
            zoneMenu = zoneMenu,
            experienceMenu = experienceMenu,
            scope = this,
        )
    }
}

/**
 * One-line getters and setters over the draft states, used by editProfileContent for its reads and
 * writes.
 */
private fun nicknameOf(nickname: MutableState<String>): String = nickname.value

private fun setNickname(nickname: MutableState<String>, value: String) { nickname.value = value }

private fun ageOf(age: MutableState<String>): String = age.value

private fun setAge(age: MutableState<String>, value: String) { age.value = value }

private fun experienceOf(experience: MutableState<Experience>): Experience = experience.value

private fun setExperience(experience: MutableState<Experience>, value: Experience) { experience.value = value }

private fun timezoneOf(timezone: MutableState<String>): String = timezone.value

private fun setTimezone(timezone: MutableState<String>, value: String) { timezone.value = value }

private fun zoneMenuOf(zoneMenu: MutableState<Boolean>): Boolean = zoneMenu.value

private fun setZoneMenu(zoneMenu: MutableState<Boolean>, value: Boolean) { zoneMenu.value = value }

private fun experienceMenuOf(experienceMenu: MutableState<Boolean>): Boolean = experienceMenu.value

private fun setExperienceMenu(experienceMenu: MutableState<Boolean>, value: Boolean) { experienceMenu.value = value }

@Composable
fun EditProfileScreen(
    viewModel: MainViewModel,
    vault: VaultState,
    onDone: () -> Unit
) {
    val profile = vault.profile
    // Plain remember, so edits are lost on a configuration change. A null nickname starts as empty
    // text, while age keeps the profile's nullable value, so no chip is selected when it is null.
    var nickname by remember { mutableStateOf(profile.nickname.orEmpty()) }
    var age by remember { mutableStateOf(profile.ageBand) }
    var experience by remember { mutableStateOf(profile.experience) }
    var timezone by remember { mutableStateOf(profile.timezone) }
    var zoneMenu by remember { mutableStateOf(false) }
    var experienceMenu by remember { mutableStateOf(false) }
    Screen("Edit profil", backLabel = "Batal", onBack = onDone) {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            Surface(modifier = Modifier.size(96.dp), shape = CircleShape, color = blush) {}
        }
        // Input is cut to 30 characters as it is typed.
        FormField("Nama panggilan", nickname, { nickname = it.take(30) })
        SectionTitle("Kelompok usia")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A chip is selected when the stored band equals its label text. Tapping a chip sets
            // the band, and no chip clears it.
            listOf("< 13", "13–15", "16–18", "> 18").forEach { value ->
                FilterChip(selected = age == value, onClick = { age = value }, label = { Text(value) }, modifier = Modifier.weight(1f))
            }
        }
        Text("Zona waktu", color = muted, style = MaterialTheme.typography.bodyMedium)
        Box {
            AppRow(timezone, onClick = { zoneMenu = true })
            DropdownMenu(zoneMenu, onDismissRequest = { zoneMenu = false }) {
                // distinct drops the device zone when it equals one of the three fixed zones, so a
                // device set to Asia/Jakarta shows three items and any other zone shows four.
                listOf("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura", ZoneId.systemDefault().id).distinct().forEach {
                    DropdownMenuItem(text = { Text(it) }, onClick = { timezone = it; zoneMenu = false })
                }
            }
        }
        Text("Pengalaman menstruasi", color = muted, style = MaterialTheme.typography.bodyMedium)
        Box {
            // UNSET, and any other value, is labelled as not sure.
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
        PrimaryButton("Simpan perubahan", {
            // Only the nickname is trimmed; every other profile field is copied unchanged. onDone
            // is handed to the view model rather than called here.
            viewModel.updateProfile(profile.copy(nickname = nickname.trim(), ageBand = age, experience = experience, timezone = timezone), onDone)
        })
        // Leaves without saving, and the local edits are dropped with the screen.
        TextButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Batal tanpa menyimpan") }
    }
}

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
    // takeIf turns blank text into null, so a nickname of three spaces is saved as null. Non-blank
    // text is stored exactly as typed, without trimming.
    val nicknameText = nickname.value.takeIf { it.isNotBlank() }
    val ageText = age.value.takeIf { it.isNotBlank() }
    viewModel.updateProfile(profile.copy(nickname = nicknameText, ageBand = ageText, experience = experience.value, timezone = timezone.value), done)
}

// Form of the draft edit screen: each field reads and writes its draft through the helpers above,
// and saving hands the drafts to saveEditedProfile.
@Composable
private fun editProfileContent(
    nickname: MutableState<String>,
    model: MainViewModel,
    vault: VaultState,
    age: MutableState<String>,
    experience: MutableState<Experience>,
    timezone: MutableState<String>,
    done: () -> Unit,
    zoneMenu: MutableState<Boolean>,
    experienceMenu: MutableState<Boolean>,
    scope: ColumnScope,
) {
    // Uses the same 30-character cap as EditProfileScreen.
    FormField("Nama panggilan", nicknameOf(nickname), { setNickname(nickname, it.take(30)) })
    SectionTitle("Kelompok usia")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf("< 13", "13–15", "16–18", "> 18").forEach { option ->
            FilterChip(selected = ageOf(age) == option, onClick = { editProfileAgeSelected(option, age) }, label = { Text(option) }, modifier = Modifier.weight(1f))
        }
    }
    Box {
        // The timezone and experience rows show the field name as the title and the current value
        // as the subtitle.
        AppRow("Zona waktu", timezoneOf(timezone), onClick = { setZoneMenu(zoneMenu, true) })
        DropdownMenu(zoneMenuOf(zoneMenu), onDismissRequest = { setZoneMenu(zoneMenu, false) }) {
            listOf("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura", ZoneId.systemDefault().id).distinct().forEach {
                DropdownMenuItem(text = { Text(it) }, onClick = { setTimezone(timezone, it); setZoneMenu(zoneMenu, false) })
            }
        }
    }
    Box {
        val experienceLabel = when (experienceOf(experience)) { Experience.YES -> "Sudah pernah"; Experience.NO -> "Belum pernah"; else -> "Belum yakin" }
        AppRow("Pengalaman menstruasi", experienceLabel, onClick = { setExperienceMenu(experienceMenu, true) })
        DropdownMenu(experienceMenuOf(experienceMenu), onDismissRequest = { setExperienceMenu(experienceMenu, false) }) {
            listOf("Sudah pernah" to Experience.YES, "Belum pernah" to Experience.NO, "Belum yakin" to Experience.UNSET)
                .forEach { (label, value) -> DropdownMenuItem(text = { Text(label) }, onClick = { experienceSelected(value, experience, experienceMenu) }) }
        }
    }
    // Passes all four draft states to saveEditedProfile, which reads their current values at the
    // moment of the click.
    PrimaryButton("Simpan perubahan", { saveEditedProfile(model, vault, done, nickname, age, experience, timezone) })
}

@Composable
fun ConsentStatusScreen(vault: VaultState, navigate: (String) -> Unit, done: () -> Unit) {
    Screen("Privasi dan persetujuan", done) {
        // The card colour and headline depend on vault.consent.granted. The decision time is shown
        // as stored, or as "belum ada" when it is null.
        AppCard(containerColor = if (vault.consent.granted) Color(0xFFEAF7EF) else lilac) {
            Text(if (vault.consent.granted) "✓  Persetujuan aktif" else "Pencatatan dibatasi", fontWeight = FontWeight.Bold)
            Text("Terakhir diverifikasi ${vault.consent.decidedAt ?: "belum ada"}", color = muted)
        }
        AppRow("Pemberitahuan privasi", "Tujuan penggunaan data", Icons.Outlined.Description) { navigate("policy") }
        // The subtitle depends only on whether a decision time exists, whether consent was granted
        // or not; this row has no click action.
        AppRow("Persetujuan pengguna", if (vault.consent.decidedAt != null) "Keputusan tersimpan" else "Belum diberikan", DesignIcons.person)
        // The revocation review can be reached only while consent is granted.
        if (vault.consent.granted) AppRow("Tinjau pencabutan", "Hak data tetap dapat diakses", Icons.Outlined.Shield, chevron = true) { navigate("revocation") }
        Text("Kamu dapat meninjau pilihanmu kapan saja.", color = muted)
    }
}

/**
 * The opt-in is required because ModalBottomSheet and its sheet state are experimental Material 3
 * API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RevocationScreen(viewModel: MainViewModel, data: () -> Unit, done: () -> Unit, initialConfirm: Boolean = false) {
    // initialConfirm lets a caller open the screen with the confirmation sheet already showing.
    val confirm = remember { mutableStateOf(initialConfirm) }
    // The bottom bar's primary action leaves through done and leaves consent untouched; the
    // secondary action only opens the sheet.
    Screen("Tinjau pencabutan", done, bottomBar = { PrimaryButton("Tetap gunakan DorleVex", done); SecondaryButton("Lanjutkan pencabutan", { confirm.value = true }) }) {
        Text("Pahami perubahan akses", style = MaterialTheme.typography.headlineMedium)
        AppRow("Setelah persetujuan dicabut", "Pencatatan kesehatan dinonaktifkan. Edukasi umum tetap dapat dibuka.", Icons.Outlined.Shield)
        AppRow("Catatan yang tersimpan", "Pencabutan tidak otomatis menghapus catatan. Kelola atau ekspor melalui Kelola data.", Icons.Outlined.Description)
        AppRow("Buka Kelola data", onClick = data)
    }
    // Confirmation sheet shown once the user chooses to continue revoking consent.
    if (confirm.value) ModalBottomSheet({ confirm.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        // skipPartiallyExpanded makes the sheet open fully instead of stopping halfway.
        RevocationSheetContent(viewModel, done, confirm)
    }
}

// Content of the revocation confirmation bottom sheet.
@Composable private fun ColumnScope.RevocationSheetContent(viewModel: MainViewModel, done: () -> Unit, confirm: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HeroIcon(Icons.Outlined.Shield, ink)
        Text("Cabut persetujuan?", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center); Text("Pencatatan kesehatan dinonaktifkan. Edukasi umum serta akses kelola data tetap tersedia.", color = muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center); Text("Catatan tidak otomatis dihapus.", color = muted, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(4.dp))
        // Closes the sheet, withdraws consent through the view model, then leaves the screen, in
        // that order. Batal below only closes the sheet.
        Button({ confirm.value = false; viewModel.setConsent(false); done() }, Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = controlShape, colors = ButtonDefaults.buttonColors(destructive)) { Text("Cabut persetujuan", fontWeight = FontWeight.SemiBold) }
        SecondaryButton("Batal", { confirm.value = false }); Spacer(Modifier.height(8.dp))
    }
}

@Composable fun PrivacyPolicyScreen(done: () -> Unit) {
    // Index of the expanded section; -1 means none, -2 means all sections are listed in full.
    var expanded by rememberSaveable { mutableStateOf(0) }
    // Five fixed title and body pairs; a pair's position is the value compared with expanded.
    val sections = listOf("Data yang kamu masukkan" to "Tanggal haid, gejala, profil opsional, dan jawaban Tanner jika kamu mengisinya.", "Tujuan penggunaan data" to "Untuk menyediakan pencatatan, ringkasan, dan fitur yang kamu pilih.", "Penyimpanan perangkat dan cloud" to "Penyimpanan lokal tersedia tanpa akun; cloud hanya setelah verifikasi.", "Ekspor dan penghapusan" to "Kamu memilih file, lokasi simpan, serta cakupan penghapusan.", "Persetujuan dan pilihanmu" to "Persetujuan dapat dicabut tanpa otomatis menghapus catatan.")
    Screen("Kebijakan privasi", done) {
        Text("Pahami penggunaan datamu", style = MaterialTheme.typography.headlineMedium); Text("Ringkasan pemberitahuan", color = muted)
        // Tapping the open section collapses it to -1, and tapping another section opens that one.
        // Example: starting at 0, tapping section 0 gives -1, then tapping section 3 gives 3. From
        // -2, tapping any section opens only that one and hides the full listing.
        sections.forEachIndexed { index, (title, body) -> Surface(onClick = { expanded = if (expanded == index) -1 else index }, shape = controlShape, color = if (expanded == index) blush else Color.White, border = BorderStroke(1.dp, outlineSoft)) { Column(Modifier.padding(16.dp)) { Text(title, style = MaterialTheme.typography.titleMedium, color = ink); if (expanded == index) Text(body, color = muted, modifier = Modifier.padding(top = 6.dp)) } } }
        TextButton({ expanded = -2 }) { Text("Lihat semua bagian", color = ink, fontWeight = FontWeight.SemiBold) }
        // The full listing appears below the cards, which stay on screen above it.
        if (expanded == -2) sections.forEach { (title, body) -> SectionTitle(title); Text(body, color = muted) }
    }
}

@Composable
fun PinRecoveryScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Plain remember, so the acknowledgement is cleared if the screen is recreated.
    var acknowledged by remember { mutableStateOf(false) }
    Screen("Lupa PIN", onBack) {
        Icon(DesignIcons.lock, null, tint = Berry)
        Text("Lupa PIN", style = MaterialTheme.typography.headlineMedium)
        Text("PIN hanya mengunci tampilan aplikasi. Catatanmu dienkripsi dengan kunci perangkat, bukan dengan PIN ini.", color = Muted)
        AppCard {
            Text("Menyetel ulang PIN akan mematikan kunci aplikasi.")
        }
        InfoStrip("Pemulihan melalui akun cloud belum tersedia karena sinkronisasi belum aktif.")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it })
            Text("Saya memahami PIN akan dihapus dan siapa pun yang memegang perangkat ini dapat membuka aplikasi.", style = MaterialTheme.typography.bodyMedium)
        }
        // Reset is only possible once the user has confirmed the consequences
        PrimaryButton("Setel ulang PIN", { viewModel.resetPin() }, enabled = acknowledged)
        SecondaryButton("Kembali", onBack)
    }
}

@Composable
private fun PinAutoLockScreen(viewModel: MainViewModel, navigate: (String) -> Unit, done: () -> Unit) {
    // Read once from the view model. Turning the switch on only navigates to setup and does not
    // set this state; turning it off opens the dialog.
    val enabled = remember { mutableStateOf(viewModel.pinEnabled()) }
    val delay = rememberSaveable { mutableIntStateOf(viewModel.pinDelaySeconds()) }
    val disable = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    Screen("Kunci aplikasi", done) {
        AppCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Aktifkan PIN", fontWeight = FontWeight.SemiBold); Text("PIN 4-8 digit. Buka kunci memakai biometrik jika perangkat mendukung.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Switch(checked = pinEnabledValue(enabled), onCheckedChange = { if (it) navigate("pin_setup") else {
                setPinDisableValue(disable, true)
            } })
        }
        }
        AppCard {
        Text("Kunci otomatis", fontWeight = FontWeight.SemiBold)
        // Seconds per choice are 0, 60 and 300. Both the row and its radio button set the state
        // and save it to the view model at once, so there is no separate save step.
        listOf("Segera" to 0, "1 menit" to 60, "5 menit" to 300).forEach { (label, seconds) ->
            Row(modifier = Modifier.fillMaxWidth().clickable { setPinDelayValue(delay, seconds); viewModel.savePinDelay(seconds) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = pinDelayValue(delay) == seconds, onClick = { setPinDelayValue(delay, seconds); viewModel.savePinDelay(seconds) })
                Text(label)
            }
        }
        }
    }
    // The dialog is shown only while the disable flag is set. Confirming disables the PIN and
    // turns the switch off only when disablePin accepts the typed PIN; otherwise the
    // dialog stays open with the input kept.
    if (pinDisableValue(disable)) AlertDialog(onDismissRequest = { setPinDisableValue(disable, false) }, title = { Text("Nonaktifkan PIN?") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Masukkan PIN saat ini untuk memverifikasi perubahan.")
            // Input is filtered to digits and capped at eight characters; for example, pasting
            // "12-34ab5678901" leaves "12345678". Tapping outside closes the dialog but keeps the
            // digits, while Batal also clears them.
            FormField("PIN saat ini", pinCurrentValue(current), { setPinCurrentValue(current, it.filter(Char::isDigit).take(8)) }, isPassword = true)
        }
    }, confirmButton = { TextButton(onClick = { if (viewModel.disablePin(pinCurrentValue(current))) { setPinEnabledValue(enabled, false); setPinDisableValue(disable, false) } }) { Text("Nonaktifkan") } }, dismissButton = { TextButton(onClick = { setPinDisableValue(disable, false); setPinCurrentValue(current, "") }) { Text("Batal") } })
}

/**
 * Thin accessors over the PinAutoLockScreen states that read and write the state objects directly.
 */
private fun pinEnabledValue(enabled: MutableState<Boolean>): Boolean = enabled.value
private fun setPinEnabledValue(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }
private fun pinDelayValue(delay: MutableIntState): Int = delay.intValue
private fun setPinDelayValue(delay: MutableIntState, value: Int) { delay.intValue = value }
private fun pinDisableValue(disable: MutableState<Boolean>): Boolean = disable.value
private fun setPinDisableValue(disable: MutableState<Boolean>, value: Boolean) { disable.value = value }
private fun pinCurrentValue(current: MutableState<String>): String = current.value
private fun setPinCurrentValue(current: MutableState<String>, value: String) { current.value = value }

@Composable
fun PinSettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    // Both values come from the view model at first composition. Turning the toggle on navigates
    // to PIN creation without setting enabled; turning it off opens the dialog. The switch
    // therefore flips to off only after disablePin accepts the PIN.
    var enabled by remember { mutableStateOf(viewModel.pinEnabled()) }
    var delay by remember { mutableIntStateOf(viewModel.pinDelaySeconds()) }
    var current by remember { mutableStateOf("") }
    var disableOpen by remember { mutableStateOf(false) }
    Screen("Keamanan", onBack) {
        HeroIcon(DesignIcons.lock)
        PageHeading("Jaga akses ke catatanmu")
        TogglePanel("Gunakan PIN aplikasi", value = enabled, onCheckedChange = {
            if (it) onNavigate("pin_create") else disableOpen = true
        })
        // Changing the PIN is offered only while the local enabled flag is true.
        if (enabled) AppRow("Ubah PIN", onClick = { onNavigate("pin_change") })
        SectionTitle("Kunci otomatis")
        GroupedList {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 0 and 60 are offered, so a stored delay of any other value leaves both
                // tiles unselected until one is tapped.
                OptionTile("Saat keluar dari aplikasi", delay == 0, { delay = 0 }, tonal = true)
                OptionTile("Setelah 1 menit", delay == 60, { delay = 60 }, tonal = true)
            }
        }
        Text("PIN hanya melindungi akses aplikasi di perangkat ini.", color = muted, style = MaterialTheme.typography.bodySmall)
        // The tiles change only local state; the delay is written to the view model here, and then
        // the screen closes. Leaving by back discards the choice.
        PrimaryButton("Simpan pengaturan", onClick = {
            viewModel.savePinDelay(delay)
            onBack()
        })
        if (disableOpen) AlertDialog(
            onDismissRequest = { disableOpen = false },
            title = { Text("Matikan PIN?") },
            text = { Column {
                Text("Masukkan PIN saat ini untuk melanjutkan.")
                // Digits only, capped at six, and the confirm button stays disabled until exactly
                // six are entered. A rejected PIN leaves the dialog open with the digits kept, and
                // closing the dialog keeps them too, since only a successful disable clears
                // current.
                FormField(
                    "PIN saat ini", current,
                    onValueChange = { current = it.filter(Char::isDigit).take(6) },
                    numeric = true,
                    isPassword = true
                )
            } },
            confirmButton = {
                TextButton(enabled = current.length == 6, onClick = {
                    if (viewModel.disablePin(current)) {
                        enabled = false
                        disableOpen = false
                        current = ""
                    }
                }) { Text("Matikan", color = destructive) }
            },
            dismissButton = { TextButton(onClick = { disableOpen = false }) { Text("Batal") } },
            containerColor = supportSurface
        )
    }
}

/**
 * Card row with a title and a switch. The switch shows value and reports taps without keeping its
 * own state.
 */
@Composable
private fun TogglePanel(title: String, value: Boolean, onCheckedChange: (Boolean) -> Unit) {
    AppCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Switch(checked = value, onCheckedChange = onCheckedChange)
        }
    }
}

@Composable
private fun PinActionsScreen(
    viewModel: MainViewModel,
    changePin: () -> Unit,
    resetPin: () -> Unit,
    disableLock: () -> Unit,
    done: () -> Unit,
    resetFlow: Boolean = false
) {
    val disable = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    // In reset mode nothing is drawn. resetPin runs once when this enters composition, keyed on
    // Unit so recompositions do not repeat it.
    if (resetFlow) {
        LaunchedEffect(Unit) { resetPin() }
        return
    }
    // While the disable flag is set, only the dialog is composed, and the menu screen is not drawn
    // behind it.
    if (disable.value) {
        AlertDialog(
            onDismissRequest = { disable.value = false; current.value = "" },
            confirmButton = {
                TextButton({
                    // disablePin decides whether the PIN is accepted. On success the flag and
                    // input are cleared before disableLock is called; on failure nothing changes.
                    // Every way of dismissing also clears the typed digits.
                    if (viewModel.disablePin(current.value)) {
                        disable.value = false
                        current.value = ""
                        disableLock()
                    }
                }) { Text("Matikan") }
            },
            dismissButton = { TextButton({ disable.value = false; current.value = "" }) { Text("Batal") } },
            title = { Text("Matikan Kunci Aplikasi?") },
            text = {
                Column {
                    Text("Masukkan PIN saat ini untuk mematikan kunci.")
                    // PinKeypad itself caps the input at six digits.
                    PinKeypad(current.value, { current.value = it })
                }
            }
        )
        return
    }
    Screen("PIN", done) {
        PageHeading("Pengaturan PIN")
        PrimaryButton("Ubah PIN", changePin)
        SecondaryButton("Reset/Lupa PIN", resetPin)
        DangerButton("Matikan PIN", { disable.value = true })
    }
}

@Composable
fun PinScreen(viewModel: MainViewModel, currentRequired: Boolean = false, done: () -> Unit) {
    // Step 0 asks for the current PIN, step 1 for the new PIN, step 2 for its confirmation.
    var step by remember { mutableIntStateOf(if (currentRequired) 0 else 1) }
    // Each step keeps its own entry, so going back shows what was typed for that step.
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // value is the current step's entry and drives both the keypad display and whether the button
    // is enabled.
    val value = when (step) {
        0 -> current
        1 -> pin
        else -> confirm
    }
    Screen(if (currentRequired) "Ubah PIN" else "Buat PIN", {
        // Back moves one step toward the first step of this mode (0 when changing, 1 when
        // creating) and leaves only from there. Example: when creating, back at step 2 goes to
        // step 1, and a second back calls done.
        if (step > (if (currentRequired) 0 else 1)) step -= 1 else done()
    }) {
        PageHeading(
            when (step) {
                0 -> "Masukkan PIN saat ini"
                1 -> "Pilih 6 angka untuk PIN"
                else -> "Ulangi PIN barumu"
            },
            "Gunakan angka yang tidak mudah ditebak."
        )
        PinKeypad(value, {
            when (step) {
                0 -> current = it
                1 -> pin = it
                else -> confirm = it
            }
        })
        Text(
            "Jangan gunakan tanggal lahir.",
            Modifier.align(Alignment.CenterHorizontally),
            color = Muted,
            style = MaterialTheme.typography.bodySmall
        )
        // Steps 0 and 1 only advance. At step 2 the view model checks the entries, and done runs
        // only when it returns true; otherwise the screen stays on confirmation with all entries
        // kept. The button is enabled only when the current entry has exactly six digits.
        PrimaryButton(if (step == 2) "Simpan PIN" else "Lanjutkan", {
            if (step < 2) {
                step += 1
            } else {
                // Changing passes the current PIN as well; creating passes only the new PIN and
                // its repeat.
                val ok = if (currentRequired) {
                    viewModel.changePin(current, pin, confirm)
                } else {
                    viewModel.setPin(pin, confirm)
                }
                if (ok) done()
            }
        }, enabled = value.length == 6)
    }
}

// Six-digit entry: one dot per digit typed, then digit keys and a key that removes the last digit.
@Composable
fun PinKeypad(value: String, onValueChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Filled dots for typed digits and hollow ones for the rest of six, e.g. "123" shows three
        // of each. coerceAtLeast(0) prevents a negative repeat count when value is longer than
        // six.
        Text("●".repeat(value.length) + "○".repeat((6 - value.length).coerceAtLeast(0)), Modifier.fillMaxWidth(), color = berry, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        // Four rows of three keys. The empty string in the last row becomes a spacer, so 0 stays
        // in the middle column.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "Hapus")).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Hapus drops the last digit, and an empty value stays empty. A digit key appends
                // and cuts the result to six, so a seventh press changes nothing.
                row.forEach { key ->
                    if (key.isEmpty()) Spacer(Modifier.weight(1f))
                    else TextButton(
                        onClick = { onValueChange(if (key == "Hapus") value.dropLast(1) else (value + key).take(6)) },
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                    ) { Text(key, style = if (key == "Hapus") MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleLarge) }
                }
            }
        }
    }
}

@Composable
fun AboutScreen(done: () -> Unit) {
    // Static information text; the education button only calls done.
    Screen("Tentang DorleVex", done) {
        Card {
            Text("DorleVex 1.2.0 adalah aplikasi pendamping menstruasi edukatif. DorleVex tidak menggantikan profesional medis. Pengguna yang berusia 16 tahun atau lebih dapat menggunakan fitur penuh; pengguna di bawah 16 tahun tidak dapat membuat akun personal, namun tetap bisa membuka Pendamping Keluarga (read-only) jika diundang oleh remaja I. Semua data personal disimpan secara lokal dalam bentuk terenkripsi pada perangkat ini. Saat ini DorleVex berjalan secara lokal tanpa sinkronisasi cloud.")
        }
        SecondaryButton("Lihat Edukasi", { done() }, insideColumn = true)
    }
}

@Composable
fun VideoDetailScreen(id: String) {
    // The index is the id's last character read as a digit: "video:1" gives 1, and an id ending in
    // a non-digit gives 0.
    val index = id.last().digitToIntOrNull() ?: 0
    // The learning points and transcript come from this fixed list, which is the same for every
    // video; only the title depends on the index.
    val videoSections = listOf(
        "Apa yang terjadi" to "Perubahan tubuh selama pubertas membantu organ reproduksi bersiap untuk siklus menstruasi pertama.",
        "Yang bisa kamu lakukan" to "Catat perubahan tubuh, jaga kebersihan, kenakan pembalut yang nyaman, dan simpan perlengkapan di tempat yang mudah dijangkau.",
        "Bantuan pertama" to "Ceritakan tanda atau pertanyaanmu kepada orang tua, guru, atau tenaga kesehatan terpercaya.",
    )
    var transcriptOpen by rememberSaveable { mutableStateOf(false) }
    // Both flags survive configuration changes. Once play is tapped, the notice stays until the
    // screen leaves.
    var videoUnavailable by rememberSaveable { mutableStateOf(false) }
    Screen {
        // Video cover; tapping play only reports that the video file is missing.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
            shape = CardShape,
            color = Lilac,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Illustration(
                    "calendar",
                    Modifier.fillMaxSize(),
                )
                IconButton(
                    onClick = { videoUnavailable = true },
                    modifier = Modifier.size(64.dp),
                ) {
                    Icon(
                        Icons.Outlined.PlayArrow,
                        contentDescription = "Putar video",
                        modifier = Modifier.size(42.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        if (videoUnavailable) {
            InfoStrip(
                "Berkas video belum tersedia. Kamu tetap dapat membaca panduan teks di bawah.",
            )
        }
        Text(videoTitles[index], style = MaterialTheme.typography.headlineMedium)
        Text("Panduan singkat untuk menyiapkan kebutuhanmu.", color = Muted)
        Surface(
            shape = ControlShape,
            color = SupportSurface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Yang akan dipelajari",
                    color = Ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only the headings are listed here; the bodies appear in the text guide.
                videoSections.forEach { (heading, _) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Berry,
                        )
                        Text(
                            heading,
                            color = Ink,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        AppRow(
            title = if (transcriptOpen) "Tutup panduan teks" else "Baca panduan teks",
            icon = Icons.Outlined.Description,
            onClick = { transcriptOpen = !transcriptOpen },
        )
        if (transcriptOpen) {
            // Joins the bodies into one text block with a blank line between them.
            Text(videoSections.joinToString("\n\n") { it.second }, color = Muted)
        }
        // Saved as "video:N", which the offline list resolves through videoTitles and reopens with
        // the same route.
        SaveContentButton("video:$index", "Simpan panduan")
    }
}

// One privacy policy section: a header row with icon, title and chevron; the body shows
// only while this section is the expanded one.
@Composable
private fun SectionRow(expanded: MutableState<Int>, index: Int, body: String, title: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon follows the section's position: 0 Description, 1 Settings, 2 Cloud, 3
            // Upload, and any later index Shield. It is tinted Berry while the section is
            // expanded.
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
        // The body is indented 36 dp, the default 24 dp icon plus the title's 12 dp padding, so it
        // starts under the title text.
        if (expanded.value == index) Text(body, Modifier.padding(start = 36.dp), color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

// Rethrows any throwable without the caller having to declare it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // The function always throws. Its RuntimeException return type only lets a caller write throw
    // rethrow(e), so the compiler treats that branch as ending there.
    throw thrown as T
}
