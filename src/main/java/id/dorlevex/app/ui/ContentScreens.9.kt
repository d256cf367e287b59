package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable fun InfographicListScreen(open: (Int) -> Unit, done: () -> Unit) = Screen("Infografik", done) { InfographicListBody(open = open) }

/**
 * Each pair is a title and an illustration kind. The list order gives the index that the detail
 * screen receives as selected.
 */
private val infographicItems = listOf(
 "Isi tas siaga haid" to "pouch",
 "Langkah mencatat haid" to "calendar",
 "Perubahan saat pubertas" to "education",
 "Kapan meminta bantuan" to "tanner"
)

@Composable
fun InfographicDetailScreen(selected: Int = 0, done: () -> Unit) {
 // Clamps an out-of-range index to the nearest item, e.g. 7 becomes 3 and -1 becomes 0. The list
 // must not be empty, or coerceIn throws.
 val index = selected.coerceIn(infographicItems.indices)
 val (title, kind) = infographicItems[index]
 val expanded = remember { mutableStateOf(false) }
 Screen("Infografik", done) {
  SectionTitle(title); SimpleIllustration(kind, 230.dp)
  Button(onClick = { expanded.value = true }, mod = Modifier.fillMaxWidth()) { Text("Perbesar infografik") }
  Text("Infografik diproses tanpa internet. Dapat dibaca oleh screen reader dan tetap readable di Large Font/Dark Mode.")
 }
 // Turning off the platform default width lets the card span the screen, so the enlarged 360.dp
 // illustration is not squeezed.
 if (expanded.value) Dialog(onDismissRequest = { expanded.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  Card(Modifier.fillMaxWidth().semantics { contentDescription = "Dialog infografik $title" }, shape = CardShape, colors = CardDefaults.cardColors(GlassSurface)) {
   Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    SimpleIllustration(kind, 360.dp)
    Button(onClick = { expanded.value = false }, mod = Modifier.fillMaxWidth()) { Text("Tutup infografik") }
   }
  }
 }
}

@Composable private fun SuppliesGrid() {
 val items = listOf("Pembalut" to "pad", "Celana dalam cadangan" to "underwear", "Kantong penyimpanan" to "pouch", "Tisu" to "tissue")
 // Rows hold two items, each given equal width by weight. With an odd item count, the last row's
 // single item would fill the whole width. minLines = 2 keeps card heights matched when one name
 // wraps.
 items.chunked(2).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { row.forEach { (name, kind) -> Surface(Modifier.weight(1f), CardShape, SupportSurface) { Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { Illustration(kind, Modifier.fillMaxWidth().height(150.dp)); Text(name, color = Ink, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, minLines = 2) } } } } }
}
