package id.dorlevex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Position here selects the sections, read time, illustration and saved key.
 */
private val articleTitles = listOf(
    "Mengenal menstruasi pertama",
    "Merawat diri saat haid",
    "Memahami perubahan pubertas",
    "Mencatat gejala dengan nyaman",
)

@Composable
private fun SaveContentButton(id: String, label: String = "Simpan untuk dibaca nanti", modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("saved_content", Context.MODE_PRIVATE)
    // Keyed on id so a different id rereads its stored flag instead of keeping the previous
    // button's state.
    val saved = remember(id) { mutableStateOf(prefs.getBoolean(id, false)) }
    SecondaryButton(
        label = if (saved.value) "Tersimpan · Hapus dari simpanan" else label,
        onClick = {
            saved.value = !saved.value
            prefs.edit().putBoolean(id, saved.value).apply()
        },
        modifier = modifier,
    )
}

@Composable
fun ArticleScreen(article: String = articleTitles.first(), done: () -> Unit) {
    // indexOf gives -1 for a title not in the list, so any unknown article falls back to the first
    // one instead of failing on a negative index.
    val index = articleTitles.indexOf(article).coerceAtLeast(0)
    val title = articleTitles[index]
    val sections = articleSections[index]
    // Indexed by the same position as articleTitles, so it needs one entry per title in the same
    // order.
    val readMinutes = listOf(4, 3, 5, 3)
    Screen("Artikel", done, scrollable = true) {
        Text("PANDUAN DASAR", color = Berry, style = MaterialTheme.typography.labelMedium)
        Text(title, style = MaterialTheme.typography.headlineLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Icon(DesignIcons.MenuBook, contentDescription = null, tint = Muted)
            Text("${readMinutes[index]} menit baca", color = Muted)
        }
        Surface(shape = CardShape, color = Blush) {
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
        // The saved flag is keyed by position, not title, so reordering articleTitles moves
        // existing saved flags onto different articles.
        SaveContentButton("article:$index")
    }
}
