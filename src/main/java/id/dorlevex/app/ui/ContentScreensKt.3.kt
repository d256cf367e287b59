package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel

@Composable
private fun PinSettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    var enabled by remember { mutableStateOf(viewModel.pinEnabled()) }
    var delay by remember { mutableIntStateOf(viewModel.pinDelaySec()) }
    var current by remember { mutableStateOf("") }
    var disableOpen by remember { mutableStateOf(false) }
    SimpleScaffold("Keamanan", onBack) {
        HeroIcon(DesignIcons.lock)
        PageHeading("Jaga akses ke catatanmu")
        // Switching on never sets enabled here; it navigates to pin_create. Switching off only
        // opens the dialog, so the toggle stays on until the current PIN is accepted.
        TogglePanel("Gunakan PIN aplikasi", value = enabled, onCheckedChange = {
            if (it) onNavigate("pin_create") else disableOpen = true
        })
        if (enabled) AppRow("Ubah PIN", onClick = { onNavigate("pin_change") })
        SectionTitle("Kunci otomatis")
        GroupedList {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Delay is in seconds: 0 locks on leaving the app, 60 after one minute. Any other
                // stored value leaves neither tile selected.
                OptionTile("Saat keluar dari aplikasi", delay == 0, { delay = 0 }, tonal = true)
                OptionTile("Setelah 1 menit", delay == 60, { delay = 60 }, tonal = true)
            }
        }
        Text("PIN hanya melindungi akses aplikasi di perangkat ini.", color = muted, style = MaterialTheme.typography.bodySmall)
        // The chosen delay is saved only here; leaving through back discards it.
        PrimaryButton("Simpan pengaturan", onClick = {
            viewModel.savePinDelay(delay)
            onBack()
        })
        if (disableOpen) AlertDialog(
            onDismissRequest = { disableOpen = false },
            title = { Text("Matikan PIN?") },
            text = { Column {
                Text("Masukkan PIN saat ini untuk melanjutkan.")
                // Input keeps digits only, at most six; the confirm button is enabled only at
                // exactly six.
                FormField(
                    "PIN saat ini", current,
                    onValueChange = { current = it.filter(Char::isDigit).take(6) },
                    numeric = true,
                    isPassword = true
                )
            } },
            confirmButton = {
                TextButton(enabled = current.length == 6, onClick = {
                    if (viewModel.disablePin(current)) {
                        // Reached only when disablePin accepts the PIN; otherwise the dialog stays
                        // open with the entry kept.
                        enabled = false
                        disableOpen = false
                        current = ""
                    }
                }) { Text("Matikan", color = warn) }
            },
            dismissButton = { TextButton(onClick = { disableOpen = false }) { Text("Batal") } },
            containerColor = creamCard
        )
    }
}
