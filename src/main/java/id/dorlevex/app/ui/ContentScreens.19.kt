package id.dorlevex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.dorlevex.app.MainViewModel

@Composable
fun PinRecoveryScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Plain remember, so the box starts unchecked again after recreation and the reset button is
    // disabled until it is re-checked.
    var acknowledged by remember { mutableStateOf(false) }
    Screen("Lupa PIN", onBack) {
        Icon(DesignIcons.Lock, null, tint = Berry)
        Text("Lupa PIN", style = MaterialTheme.typography.headlineMedium)
        Text("PIN hanya mengunci tampilan aplikasi. Catatanmu dienkripsi dengan kunci perangkat, bukan dengan PIN ini.", color = Muted)
        AppCard {
            Text("Menyetel ulang PIN akan mematikan kunci aplikasi.")
        }
        InfoStrip("Pemulihan melalui akun cloud belum tersedia karena sinkronisasi belum aktif.")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it })
            Text("Saya memahami PIN akan dihapus dan siapa pun yang memegang perangkat ini dapat membuka aplikasi.", style = MaterialTheme.typography.bodyMedium)
        }
        // Reset is only possible once the user has confirmed the consequences
        PrimaryButton("Setel ulang PIN", { viewModel.resetPin() }, enabled = acknowledged)
        SecondaryButton("Kembali", onBack)
    }
}

@Composable
fun PinSettingsScreen(viewModel: MainViewModel, navigate: (String) -> Unit, done: () -> Unit) {
    // Read from the view model once, on first composition. Afterwards only a verified disable
    // changes it locally.
    val enabled = remember { mutableStateOf(viewModel.pinEnabled()) }
    // Only the delay survives recreation. The switch, dialog and typed PIN use plain remember and
    // are rebuilt on rotation.
    val delay = rememberSaveable { mutableIntStateOf(viewModel.pinDelaySeconds()) }
    val disable = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    Screen("Kunci aplikasi", done) {
        AppCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Aktifkan PIN", fontWeight = FontWeight.SemiBold); Text("PIN 4-8 digit. Buka kunci memakai biometrik jika perangkat mendukung.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Switching on never flips the switch here; it opens pin_setup. Switching off only
            // opens the verification dialog, so the PIN stays active until verified.
            Switch(checked = pinEnabledValue(enabled), onCheckedChange = { if (it) navigate("pin_setup") else {
                setPinDisableValue(disable, true)
            } })
        }
        }
        AppCard {
        Text("Kunci otomatis", fontWeight = FontWeight.SemiBold)
        // Delays are in seconds, and 0 locks immediately. Local state and the view model are set
        // together so the selected radio updates at once.
        listOf("Segera" to 0, "1 menit" to 60, "5 menit" to 300).forEach { (label, seconds) ->
            Row(modifier = Modifier.fillMaxWidth().clickable { setPinDelayValue(delay, seconds); viewModel.setPinDelaySeconds(seconds) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = pinDelayValue(delay) == seconds, onClick = { setPinDelayValue(delay, seconds); viewModel.setPinDelaySeconds(seconds) })
                Text(label)
            }
        }
        }
    }
    // The dialog is shown only while the disable flag is set. Confirming disables the PIN and
    // turns the switch off only when verifyPinForDisable accepts the typed PIN; otherwise the
    // dialog stays open with the input kept.
    if (pinDisableValue(disable)) AlertDialog(onDismissRequest = { setPinDisableValue(disable, false) }, title = { Text("Nonaktifkan PIN?") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Masukkan PIN saat ini untuk memverifikasi perubahan.")
            // Non-digits are dropped and the PIN is capped at 8 digits, so "12a3456789" becomes
            // "12345678".
            DesignPasswordField(pinCurrentValue(current), { setPinCurrentValue(current, it.filter(Char::isDigit).take(8)) }, "PIN saat ini")
        }
    }, confirmButton = { TextButton(onClick = { if (viewModel.verifyPinForDisable(pinCurrentValue(current))) { viewModel.disablePin(); setPinEnabledValue(enabled, false); setPinDisableValue(disable, false) } }) { Text("Nonaktifkan") } }, dismissButton = { TextButton(onClick = { setPinDisableValue(disable, false); setPinCurrentValue(current, "") }) { Text("Batal") } })
}

private fun pinEnabledValue(enabled: MutableState<Boolean>): Boolean = enabled.value
private fun setPinEnabledValue(enabled: MutableState<Boolean>, value: Boolean) { enabled.value = value }
private fun pinDelayValue(delay: MutableIntState): Int = delay.intValue
private fun setPinDelayValue(delay: MutableIntState, value: Int) { delay.intValue = value }
private fun pinDisableValue(disable: MutableState<Boolean>): Boolean = disable.value
private fun setPinDisableValue(disable: MutableState<Boolean>, value: Boolean) { disable.value = value }
private fun pinCurrentValue(current: MutableState<String>): String = current.value
private fun setPinCurrentValue(current: MutableState<String>, value: String) { current.value = value }
