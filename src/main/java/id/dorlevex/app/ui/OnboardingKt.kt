package id.dorlevex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    // Step survives rotation and process recreation via rememberSaveable, so the user resumes on
    // the same page. Steps only ever move forward here: 0 to 1 to 2 to 3.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Unlike step, this flag and cloudForm use plain remember, so they reset to false when the
    // activity is recreated.
    var policy by remember { mutableStateOf(false) }
    var cloudForm by remember { mutableStateOf(false) }
    var nickname by rememberSaveable { mutableStateOf("") }
    // An empty ageBand matches none of the option values, so no radio button shows as selected
    // until one is picked.
    var ageBand by rememberSaveable { mutableStateOf("") }
    when (step) {
        0 -> Screen {
            Text(buildAnnotatedString {
                append("Cycle")
                withStyle(SpanStyle(color = Berry)) { append("Mate") }
            }, style = MaterialTheme.typography.headlineMedium)
            Illustration("calendar", Modifier
                .fillMaxWidth()
                .height(200.dp))
            Text("Kenali tubuhmu,\ndengan nyaman", style = MaterialTheme.typography.headlineLarge, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Text("Catat haid, pahami perubahan tubuh, dan temukan panduan yang sesuai.", color = Muted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                WelcomeFeature("Catatan siklusmu", "Pantau tanggal haid dan perkiraan siklus berikutnya.", DesignIcons.calendarMonth)
                WelcomeFeature("Gejala sehari-hari", "Catat gejala dan perubahan yang kamu rasakan.", Icons.Outlined.FavoriteBorder)
                WelcomeFeature("Edukasi yang mudah dipahami", "Dapatkan informasi tepercaya.", DesignIcons.menuBook)
            }
            PrimaryButton("Mulai", { step = 1 })
            // Opens the optional cloud account form
            TextButton({ cloudForm = true }, Modifier.fillMaxWidth()) { Text("Gunakan akun cloud") }
            Text("Bisa digunakan tanpa akun cloud.", color = Muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        1 -> Screen(actions = { PrimaryButton("Lanjutkan", { step = 2 }) }) {
            Spacer(Modifier.height(16.dp))
            Icon(Icons.Outlined.Shield, contentDescription = null, tint = Muted, modifier = Modifier
                .size(64.dp)
                .align(Alignment.CenterHorizontally))
            Text("Catatanmu, pilihanmu", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(12.dp))
            WelcomeFeature("Mulai tanpa akun", "Gunakan penyimpanan di perangkat.", Icons.Outlined.PhoneAndroid)
            WelcomeFeature("Cloud opsional", "Aktifkan saat kamu ingin mencadangkan catatan.", Icons.Outlined.Cloud)
            WelcomeFeature("Kontrol tetap di tanganmu", "Kelola, ekspor, atau hapus catatan melalui pengaturan.", Icons.Outlined.Settings)
            TextButton({ policy = true }) { Text("Ketentuan Layanan & Kebijakan Privasi") }
        }
        2 -> Screen(actions = {
            PrimaryButton("Lanjutkan", { step = 3 })
            // Skipping discards whatever was entered on this step
            TextButton({
                // Clearing both fields before advancing means the following step sees the same
                // empty values as if nothing had been entered.
                nickname = ""
                ageBand = ""
                step = 3
            }, Modifier.fillMaxWidth()) { Text("Lewati") }
        }) {
            Text("Nama panggilanmu", style = MaterialTheme.typography.headlineLarge)
            Text("Opsional. Nama ini hanya disimpan di perangkat.")
            // singleLine keeps the nickname to one line, so the Enter key cannot add a line break.
            OutlinedTextField(nickname, { nickname = it }, label = { Text("Opsional") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("Rentang usiamu", style = MaterialTheme.typography.headlineLarge)
            Text("Pilih yang paling cocok, atau lewati jika belum ingin memilih.")
            // Each pair is a stored value and a display label. ageBand holds the value, e.g.
            // "dewasa_muda", never the label "Dewasa muda".
            listOf("remaja" to "Remaja", "dewasa_muda" to "Dewasa muda", "dewasa" to "Dewasa", "lainnya" to "Lainnya").forEach { (value, label) ->
                ListItem(
                    headlineContent = { Text(label) },
                    leadingContent = { RadioButton(selected = ageBand == value, onClick = { ageBand = value }) },
                    modifier = Modifier.clickable { ageBand = value }
                )
            }
        }
    }
}
