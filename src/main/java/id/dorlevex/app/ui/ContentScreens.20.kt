package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import id.dorlevex.app.MainViewModel

@Composable
fun PinSettingsScreen(
    viewModel: MainViewModel,
    changePin: () -> Unit,
    resetPin: () -> Unit,
    disableLock: () -> Unit,
    done: () -> Unit,
    resetFlow: Boolean = false
) {
    val disable = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    if (resetFlow) {
        LaunchedEffect(Unit) { resetPin() }
        return
    }
    if (disable.value) {
        AlertDialog(
            onDismissRequest = { disable.value = false; current.value = "" },
            confirmButton = {
                TextButton({
                    if (viewModel.disablePin(current.value)) {
                        disable.value = false
                        current.value = ""
                        disableLock()
                    }
                }) { Text("Matikan") }
            },
            dismissButton = { TextButton({ disable.value = false; current.value = "" }) { Text("Batal") } },
            title = { Text("Matikan Kunci Aplikasi?") },
            text = {
                Column {
                    Text("Masukkan PIN saat ini untuk mematikan kunci.")
                    PinKeypad(current.value, { current.value = it }, false)
                }
            }
        )
        return
    }
    Screen("PIN", done) {
        PageHeading("Pengaturan PIN")
        PrimaryButton("Ubah PIN", changePin)
        SecondaryButton("Reset/Lupa PIN", resetPin)
        SecondaryButton("Matikan PIN", { disable.value = true }, danger = true)
    }
}

@Composable
fun PinScreen(viewModel: MainViewModel, currentRequired: Boolean = false, done: () -> Unit) {
    // Step 0 asks for the current PIN, step 1 for the new PIN, step 2 for its confirmation.
    var step by remember { mutableIntStateOf(if (currentRequired) 0 else 1) }
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val value = when (step) {
        0 -> current
        1 -> pin
        else -> confirm
    }
    Screen(if (currentRequired) "Ubah PIN" else "Buat PIN", {
        if (step > (if (currentRequired) 0 else 1)) step -= 1 else done()
    }) {
        PageHeading(
            when (step) {
                0 -> "Masukkan PIN saat ini"
                1 -> "Pilih 6 angka untuk PIN"
                else -> "Ulangi PIN barumu"
            },
            "Gunakan angka yang tidak mudah ditebak."
        )
        PinKeypad(value, {
            when (step) {
                0 -> current = it
                1 -> pin = it
                else -> confirm = it
            }
        })
        Text(
            "Jangan gunakan tanggal lahir.",
            Modifier.align(Alignment.CenterHorizontally),
            color = Muted,
            style = MaterialTheme.typography.bodySmall
        )
        PrimaryButton(if (step == 2) "Simpan PIN" else "Lanjutkan", {
            if (step < 2) {
                step += 1
            } else {
                val ok = if (currentRequired) {
                    viewModel.changePin(current, pin, confirm)
                } else {
                    viewModel.setPin(pin, confirm)
                }
                if (ok) done()
            }
        }, enabled = value.length == 6)
    }
}

@Composable
fun PinRecoveryScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val danger = remember { mutableStateOf(false) }
    if (danger.value) {
        Confirmation(
            title = "Hapus data DorleVex Mode Keluarga?",
            body = "Data Mode Keluarga, catatan bulanan, PIN, preferensi, dan cache lokal DorleVex akan dihapus dari perangkat ini.",
            primary = "Hapus Data",
            secondary = "Batal",
            onPrimary = {
                viewModel.deleteFamilyData()
                viewModel.enableFamilyMode(false, true)
                viewModel.switchToPersonalMode()
                danger.value = false
            },
            onSecondary = { danger.value = false },
            destructive = true
        )
        return
    }
    Screen("PIN Terlupa", onBack) {
        Card {
            Text("PIN tidak dapat dipulihkan tanpa mereset data lokal. Untuk melindungi privasi, DorleVex tidak memiliki cadangan cloud atau admin untuk menebak PIN. Kamu bisa matikan PIN sementara setelah pengguna melakukan konfirmasi.")
        }
        SecondaryButton("Buka Pengaturan PIN", {
            viewModel.open("pinSettingsReset")
        })
        DangerButton("Hapus Mode Keluarga", { danger.value = true })
        SecondaryButton("Kembali", onBack)
    }
}

@Composable
fun AboutScreen(done: () -> Unit) {
    Screen("Tentang DorleVex", done) {
        Card {
            Text("DorleVex 1.2.0 adalah aplikasi pendamping menstruasi edukatif. DorleVex tidak menggantikan profesional medis. Pengguna yang berusia 16 tahun atau lebih dapat menggunakan fitur penuh; pengguna di bawah 16 tahun tidak dapat membuat akun personal, namun tetap bisa membuka Pendamping Keluarga (read-only) jika diundang oleh remaja I. Semua data personal disimpan secara lokal dalam bentuk terenkripsi pada perangkat ini. Saat ini DorleVex berjalan secara lokal tanpa sinkronisasi cloud.")
        }
        SecondaryButton("Lihat Edukasi", { done() }, insideColumn = true)
    }
}
