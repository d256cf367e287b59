package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Education screen: a header with a shortcut to saved reading, a search field,
// a row of category chips, and the body for the chosen category.
@Composable
fun EducationScreen(navigate: (String) -> Unit, initialCategory: String = "", categoryChanged: (String) -> Unit = {}) {
    // The query is shared by every category, so switching chips keeps the current search text.
    var query by rememberSaveable { mutableStateOf("") }
    // Seeded from initialCategory only on first composition; after that the saved value wins, so a
    // later initialCategory does not reset the selection. The default "" selects no chip and falls
    // to the Tips body below.
    var category by rememberSaveable { mutableStateOf(initialCategory) }
    Screen {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Edukasi", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            // Opens the same "offline" destination as the saved-reading row at the bottom.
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
        // The labels double as selection keys: the when below matches these exact strings, so
        // renaming one here needs the same change there.
        val categories = listOf("Artikel" to Icons.Outlined.Article, "Video" to Icons.Outlined.PlayArrow, "Infografik" to Icons.Outlined.Image, "Tips" to Icons.Outlined.Lightbulb)
        Row(androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Tapping the already selected chip still calls categoryChanged with the same value.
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
                        // One line with ellipsis keeps all four chips in a single row.
                        Text(item, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Anything other than the three named categories, including the empty default, shows
        // TipsBody. Routes are sent as "<kind>:<id>".
        when (category) {
            "Video" -> VideoListBody(query, { id -> navigate("video:$id") })
            "Infografik" -> InfographicListBody(query, { id -> navigate("infographic:$id") })
            "Artikel" -> ArticleList(query, { id -> navigate("article:$id") })
            else -> TipsBody({ navigate("help") }, navigate)
        }
        AppRow("Bacaan tersimpan", "Bisa dibuka offline", Icons.Outlined.BookmarkBorder, click = { navigate("offline") })
    }
}
