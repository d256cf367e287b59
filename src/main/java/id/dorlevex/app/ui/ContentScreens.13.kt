package id.dorlevex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import id.dorlevex.app.domain.VaultState

// Maps an offline content id to the target it opens, then opens it.
private fun openOfflineLink(open: (String) -> Unit, id: String?, title: String) {
    val target = when {
        // A null id throws here; every "article:" id opens by title, not by its own suffix.
        id!!.startsWith("article:") -> "article:$title"
        id == "supplies" -> "infographic:0"
        id == "video-guide" -> "video:0"
        else -> id
    }
    open(target)
}

@Composable
fun ProfileScreen(vault: VaultState, pinEnabled: Boolean, navigate: (String) -> Unit) {
    // Skips soft-deleted records and takes the newest; null when none remain.
    val tanner = vault.tannerRecords.filterNot { it.deletedAt != null }.maxByOrNull { it.recordedAt }
    Screen(spacing = 8.dp) {
        ProfileContent(tanner, navigate, vault)
    }
}
