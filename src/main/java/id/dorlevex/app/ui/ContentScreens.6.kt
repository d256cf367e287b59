package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val videoTitles = listOf(
    "Persiapan haid pertama", "Cara mencatat haid", "Kenali perubahan pubertas",
)

// Video list: heading, the topics matching the search query and a card for each topic.
@Composable
private fun VideoListBody(query: String = "", open: (Int) -> Unit) {
    Text("Belajar lewat video", style = MaterialTheme.typography.titleLarge)
    Text("Pilih video untuk melihat detail.", color = muted, style = MaterialTheme.typography.bodyMedium)
    // withIndex runs before filter, so each index stays the title's position in videoTitles, not
    // its position in the filtered list. open() and the illustration choice rely on that. An empty
    // query matches every title, so all are shown.
    val items = videoTitles.withIndex().filter { it.value.contains(query, ignoreCase = true) }
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    items.forEach { (index, title) ->
        Surface(onClick = { open(index) }, shape = controlShape, color = Color.White, border = BorderStroke(1.dp, outlineSoft)) { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                Illustration(
                    when (index) {
                        0 -> "education"
                        1 -> "calendar"
                        else -> "tanner"
                    },
                    Modifier.size(100.dp),
                )
                // Declared after the illustration so it draws on top of it, pinned to the
                // bottom-left corner.
                Icon(Icons.Outlined.PlayCircle, null, Modifier.align(Alignment.BottomStart).size(32.dp), tint = berry)
            }
            // weight(1f) takes the leftover width, keeping the chevron at the row's end.
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Panduan dasar", color = educationAccent, style = MaterialTheme.typography.bodySmall)
                Text(title, fontWeight = FontWeight.SemiBold)
                Text("Lihat panduan", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = muted)
        } }
    }
}
