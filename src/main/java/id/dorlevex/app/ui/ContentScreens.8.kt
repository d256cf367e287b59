package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked
import kotlin.collections.withIndex
import kotlin.text.contains

/**
 * Each pair is a title and its illustration key. The list order fixes the index passed to open, so
 * reordering changes which item opens.
 */
private val infographicItems = listOf(
    "Isi tas siaga haid" to "pouch",
    "Langkah mencatat haid" to "calendar",
    "Perubahan saat pubertas" to "education",
    "Kapan meminta bantuan" to "tanner"
)

@Composable
private fun InfographicListBody(query: String = "", open: (Int) -> Unit) {
    // Indexing happens before filtering, so open receives the position in infographicItems, not in
    // the filtered list. An empty query matches every item.
    val items = infographicItems.withIndex().filter { it.value.first.contains(query, ignoreCase = true) }
    SectionTitle("Panduan visual")
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    // Two cards per row
    items.chunked(2).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // With an odd count the last row holds one card, and weight(1f) stretches it to the
            // full row width.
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
                        // Only calendar and tanner get the Lilac background; every other key gets
                        // Blush.
                        Surface(shape = ControlShape, color = if (illo == "calendar" || illo == "tanner") Lilac else Blush) {
                            Illustration(illo, Modifier.fillMaxWidth().height(140.dp))
                        }
                        // Two minimum lines keep cards in a row level when only one title wraps.
                        Text(title, minLines = 2, style = MaterialTheme.typography.titleSmall)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Infografik", Modifier.weight(1f), color = Muted, style = MaterialTheme.typography.bodySmall)
                            Icon(Icons.Outlined.BookmarkBorder, null, Modifier.size(22.dp), tint = Muted)
                        }
                    }
                }
            }
        }
    }
}
