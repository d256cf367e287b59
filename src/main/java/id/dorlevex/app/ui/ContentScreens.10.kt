package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.InfographicDetailContent(title: String, index: Int, kind: String, expanded: MutableState<Boolean>) {
    // Index 0 gets the supplies subtitle because InfographicBody shows the supplies grid for that
    // index.
    PageHeading(title, if (index == 0) "Persiapan sederhana untuk dibawa saat beraktivitas." else "Panduan visual untukmu.")
    InfographicBody(index, kind)
    Text("Sesuaikan dengan kebutuhan dan kenyamananmu.", color = muted, style = MaterialTheme.typography.bodyMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("Perbesar", { expanded.value = true }, Modifier.weight(1f))
        // The save key includes the index, so each infographic is saved separately.
        SaveContentButton("infographic:$index", "Simpan", Modifier.weight(1f))
    }
}

@Composable
private fun InfographicScreenContent(title: String, expanded: MutableState<Boolean>, index: Int, kind: String) {
    // Clearing expanded undoes the "Perbesar" button in the detail content.
    Screen(title, { expanded.value = false }) {
        InfographicBody(index, kind)
    }
}

@Composable
private fun InfographicBody(index: Int, kind: String) {
    if (index == 0) {
        SuppliesGrid()
    } else {
        // Index 0 never reaches this branch, so only 1 to 3 are valid here: 1 maps to section 3, 2
        // to section 2, 3 to section 0, and 4 or more throws IndexOutOfBoundsException.
        Illustration(kind, Modifier.fillMaxWidth().height(200.dp))
        // Maps each infographic to the article section it illustrates.
        articleSections[listOf(0, 3, 2, 0)[index]].forEachIndexed { itemIndex, item ->
            AppCard(containerColor = if (itemIndex % 2 == 0) supportSurface else lilac) {
                Text("${itemIndex + 1} · ${item.first}", style = MaterialTheme.typography.titleMedium)
                Text(item.second, color = muted)
            }
        }
    }
}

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
                // Targets are picked by position and must stay in the same order as the three tips
                // above; "infographic:0" opens the supplies grid. Without navigate, every tip
                // opens help instead.
                navigate(listOf("infographic:0", "symptom", "help")[index])
            }
        }
        // Icons follow the same tip order, and else covers the third tip.
        AppRow(item, icon = when (index) { 0 -> Icons.Outlined.ShoppingBag; 1 -> Icons.Outlined.EditNote; else -> Icons.Outlined.ChatBubbleOutline }, onClick = tipsAction)
    }
    TextButton(onClick = openHelp) { Text("Cari bantuan terdekat") }
}
