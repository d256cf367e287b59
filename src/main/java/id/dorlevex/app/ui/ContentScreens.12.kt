package id.dorlevex.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val articleTitles = listOf("Mengenal menstruasi pertama", "Merawat diri saat haid", "Memahami perubahan pubertas", "Mencatat gejala dengan nyaman")
private val videoTitles = listOf("Persiapan haid pertama", "Cara mencatat haid", "Kenali perubahan pubertas")
private val infographicItems = listOf("Isi tas siaga haid" to "pouch", "Langkah mencatat haid" to "calendar", "Perubahan saat pubertas" to "education", "Kapan meminta bantuan" to "tanner")

@Composable
fun ColumnScope.offlineSavedContent(saved: List<String>, done: () -> Unit, open: (String) -> Unit, prefs: SharedPreferences, revision: MutableIntState) {
    PageHeading("Bacaan tersimpan", "Panduan yang kamu simpan bisa dibuka offline.")
    // There is no early return here; on an empty list the forEach below simply draws nothing.
    if (saved.isEmpty()) {
        Illustration("book", Modifier.fillMaxWidth().height(200.dp)); Text("Belum ada bacaan tersimpan.", color = muted); PrimaryButton("Jelajahi edukasi", done)
    }
    saved.forEach { id ->
        // The number after the colon selects the title; out-of-range or missing falls back to the first.
        val index = id.substringAfter(":").toIntOrNull() ?: 0
        val title = when {
            id.startsWith("article:") -> articleTitles.getOrElse(index) { articleTitles.first() }
            // "supplies" has no colon, so substringAfter returns the whole string, the index falls
            // back to 0, and it shows the first infographic title.
            id.startsWith("infographic:") || id == "supplies" -> infographicItems.getOrElse(index) { infographicItems.first() }.first
            else -> videoTitles.getOrElse(index) { videoTitles.first() }
        }
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only "supplies" gets the pouch picture; every other saved item shows the
                // education illustration.
                Illustration(if (id == "supplies") "pouch" else "education", Modifier.size(76.dp)); Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(title, fontWeight = FontWeight.SemiBold); Text("Tersimpan · Tersedia offline", color = muted, style = MaterialTheme.typography.bodySmall) }
            }
            Row {
                TextButton({ openSavedItem(open, id, title) }) { openLabel() }
                // The saved id is also its preferences key. Bumping revision makes readers of that
                // state recompose, so the removed item drops out.
                TextButton({ prefs.edit().remove(id).apply(); revision.intValue++ }) { removeLabel() }
            }
        }
    }
}
