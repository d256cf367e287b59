package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultState

// Profile screen content: the header, the tanner summary row and the grouped settings lists.
@Composable
internal fun ColumnScope.profileScreenContent(tanner: TannerRecord?, navigate: (String) -> Unit, vault: VaultState) {
    Text("Profil", style = MaterialTheme.typography.headlineMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(72.dp), CircleShape, blush) {
            Box(contentAlignment = Alignment.Center) {
                // A null nickname falls back to "C", and take(1) keeps only the first character
                // for the avatar initial.
                Text((vault.profile.nickname ?: "C").take(1), color = berry, style = MaterialTheme.typography.headlineLarge)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(vault.profile.nickname ?: "Teman DorleVex", style = MaterialTheme.typography.titleLarge)
            // The subtitle depends only on vault.cloud.enabled, not on the profile fields.
            Text(if (vault.cloud.enabled) "Akun cloud aktif" else "Mode perangkat", color = muted, style = MaterialTheme.typography.bodyMedium)
            // Zero content padding lines the button label up with the texts above it.
            // heightIn(36.dp) only sets a minimum height, so the button keeps a tappable size
            // without padding.
            TextButton(
                onClick = { navigate("edit_profile") },
                modifier = Modifier.heightIn(36.dp),
                contentPadding = PaddingValues(0.dp)
            ) { Text("Edit identitas") }
        }
    }
    // A null tanner record shows "Belum diisi". Otherwise each stage is checked on its own, so a
    // missing breast or pubic hair stage shows "—" while the other still shows its value.
    AppRow("Perkiraan Tanner", tanner?.let { "Payudara ${it.breastStage ?: "—"} · Rambut pubis ${it.pubicHairStage ?: "—"}" } ?: "Belum diisi", Icons.Outlined.BarChart, onClick = { navigate("tanner") })

    SectionTitle("Catatan dan akun")
    GroupedList {
        GroupedRow("Akun dan keamanan", icon = DesignIcons.lock, chevron = true, onClick = { navigate("auth_security") })
        GroupedRow("Penyimpanan cloud", icon = Icons.Outlined.Cloud, chevron = true, onClick = { navigate("cloud") })
        // The last row of each group passes divider = false. If you reorder rows, move that flag
        // to whichever row ends up last.
        GroupedRow("Kelola data", icon = Icons.Outlined.Description, divider = false, chevron = true, onClick = { navigate("data") })
    }

    SectionTitle("Kenyamanan")
    GroupedList {
        GroupedRow("Pengingat", icon = DesignIcons.notifications, chevron = true, onClick = { navigate("reminders") })
        GroupedRow("Kunci aplikasi", icon = DesignIcons.lock, divider = false, chevron = true, onClick = { navigate("pin") })
    }

    SectionTitle("Privasi dan bantuan")
    GroupedList {
        GroupedRow("Persetujuan pengguna", icon = Icons.Outlined.Shield, chevron = true, onClick = { navigate("privacy") })
        GroupedRow("Kebijakan privasi", icon = Icons.Outlined.Description, chevron = true, onClick = { navigate("policy") })
        GroupedRow("Bantuan dan dukungan", icon = Icons.Outlined.HelpOutline, divider = false, chevron = true, onClick = { navigate("help") })
    }
    TextButton(
        onClick = { navigate("about") },
        contentPadding = PaddingValues(0.dp)
    ) { Text("Tentang aplikasi") }
}
