package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp

private val videoTitles = listOf(
    "Persiapan haid pertama",
    "Cara mencatat haid",
    "Kenali perubahan pubertas",
)

@Composable
private fun VideoDetailScreen(id: String) {
    // The id must be non-empty, and only its last character counts: "v2" gives index 2, while
    // "intro" has no final digit and falls back to 0. Only 0 to 2 have an entry in videoTitles.
    val index = id.last().digitToIntOrNull() ?: 0
    val videoSections = listOf(
        "Apa yang terjadi" to "Perubahan tubuh selama pubertas membantu organ reproduksi bersiap untuk siklus menstruasi pertama.",
        "Yang bisa kamu lakukan" to "Catat perubahan tubuh, jaga kebersihan, kenakan pembalut yang nyaman, dan simpan perlengkapan di tempat yang mudah dijangkau.",
        "Bantuan pertama" to "Ceritakan tanda atau pertanyaanmu kepada orang tua, guru, atau tenaga kesehatan terpercaya.",
    )
    // Saveable like videoUnavailable, so an open transcript stays open after recreation.
    var transcriptOpen by rememberSaveable { mutableStateOf(false) }
    // Kept with rememberSaveable so the notice survives recreation such as rotation. Nothing here
    // sets it back to false once play is tapped.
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
                // Only the headings are listed here as a preview; the bodies appear only in the
                // transcript below.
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
            // The bodies are separated by a blank line, and the headings are left out.
            Text(videoSections.joinToString("\n\n") { it.second }, color = Muted)
        }
        // The saved key uses the derived index, not the id, so "intro" and "v0" both save as
        // "video:0".
        SaveContentButton("video:$index", "Simpan panduan")
    }
}
