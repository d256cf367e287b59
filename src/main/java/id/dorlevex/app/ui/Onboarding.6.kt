package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel

@Composable
private fun WelcomeFeature(title: String, body: String, icon: ImageVector, education: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The education flag switches tint and background together, so one icon never mixes the
        // two palettes.
        HeroIcon(icon, tint = if (education) educationAccent else berry, bg = if (education) Lilac else Blush)
        Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(body, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable private fun ColumnScope.nicknameStep(nickname: MutableState<String>) {
    PageHeading("Kamu ingin dipanggil apa?", "Gunakan nama panggilan yang nyaman untukmu.")
    // Keyed on the state holder, the lambda survives recomposition. Longer input, including a
    // paste, is cut to its first 30 characters rather than refused.
    FormField(
        "Nama panggilan (opsional)",
        nickname.value,
        remember(nickname) {
            { it: String ->
                // Nicknames are capped at 30 characters
                nickname.value = it.take(30)
            }
        },
    )
    // A whitespace-only nickname shows no greeting. Any other nickname is shown untrimmed, as
    // typed.
    if (nickname.value.isNotBlank()) Text("Hai, ${nickname.value}", color = berry, fontWeight = FontWeight.SemiBold)
    Text("Nama lengkap tidak diperlukan.", style = MaterialTheme.typography.bodyMedium, color = muted)
}

@Composable private fun ColumnScope.readyStep(viewModel: MainViewModel, nickname: MutableState<String>, ageBand: MutableState<String>, experience: MutableState<String>, timezone: MutableState<String>, cycleText: MutableState<String>, periodText: MutableState<String>, consent: MutableState<Boolean>) {
    Illustration("book", Modifier.fillMaxWidth().height(110.dp))
    Text("Mulai dengan langkah kecil", style = MaterialTheme.typography.headlineMedium)
    AppCard(containerColor = SupportSurface) { Text("• Jelajahi Belajar kapan saja.") }
    AppCard(containerColor = SupportSurface) { Text("• Catat gejala saat perlu.") }
    AppCard(containerColor = SupportSurface) { Text("• Tandai periodemu bila ingin mendapatkan prediksi.") }
    Text("Tidak perlu mengisi semuanya sekaligus.", color = muted)
    PrimaryButton(
        "Buka beranda",
        remember(viewModel, nickname, ageBand, experience, timezone, cycleText, periodText, consent) {
            {
                // The holders are passed rather than their values, so this remembered lambda never
                // hands finish values that were captured when it was built.
                finish(
                    viewModel = viewModel,
                    nickname = nickname,
                    ageBand = ageBand,
                    experience = experience,
                    timezone = timezone,
                    cycleText = cycleText,
                    periodText = periodText,
                    consent = consent,
                )
            }
        }
    )
}
