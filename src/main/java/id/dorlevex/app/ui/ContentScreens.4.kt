package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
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

// Lists the reading articles, filtered by the search query, and draws each one as a card.
@Composable
private fun ArticleList(query: String, open: (String) -> Unit) {
    // Only titles are searched, without regard to case, and a blank or whitespace-only query keeps
    // every article.
    val items = listOf(
        "Mengenal menstruasi pertama" to "Panduan dasar · 4 menit baca",
        "Merawat diri saat haid" to "3 menit baca",
        "Memahami perubahan pubertas" to "5 menit baca",
        "Mencatat gejala dengan nyaman" to "3 menit baca",
    ).filter { query.isBlank() || it.first.contains(query, ignoreCase = true) }
    if (items.isEmpty()) InfoStrip("Topik tidak ditemukan. Coba kata kunci lain.")
    // The "Untuk kamu" header goes before the second card only when nothing is filtered, because
    // with a query the second card could be any match.
    items.forEachIndexed { index, (title, detail) ->
        if (index == 1 && query.isBlank()) SectionTitle("Untuk kamu")
        // Highlighting depends on this exact title text, so renaming it in the list drops the
        // larger tinted card.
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
                // The first matching substring wins, and any title with neither word falls back to
                // "education".
                val scene = when {
                    title.contains("pubertas") -> "tanner"
                    title.contains("gejala") -> "journal"
                    else -> "education"
                }
                Illustration(scene, Modifier.size(if (tinted) 116.dp else 68.dp))
                // The weight lets the text take the leftover width, keeping the chevron at the
                // end.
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
