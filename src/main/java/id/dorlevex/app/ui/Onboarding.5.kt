package id.dorlevex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import id.dorlevex.app.MainViewModel

@Composable
private fun ColumnScope.OnboardingScreenContent(
    cycleText: MutableState<String>,
    periodText: MutableState<String>,
    step: MutableIntState,
    viewModel: MainViewModel
) {
    PageHeading("Biasanya berapa lama?", "Isi jika kamu tahu. Bisa dilewati.")
    FormField(
        label = "Jarak antarawal haid (hari)",
        value = cycleText.value,
        onValueChange = { cycleText.value = it.filter(Char::isDigit).take(2) },
        supporting = "Dari awal haid ke awal haid berikutnya.",
        showSupporting = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box mirrors the field: checking it clears the text, unchecking changes nothing, and
        // typing a digit unticks it.
        Checkbox(
            checked = cycleText.value.isBlank(),
            onCheckedChange = { if (it) cycleText.value = "" }
        )
        Text("Belum tahu", color = Muted)
    }
    FormField(
        label = "Durasi haid (hari)",
        value = periodText.value,
        onValueChange = { periodText.value = it.filter(Char::isDigit).take(2) },
        showSupporting = true
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = periodText.value.isBlank(),
            onCheckedChange = { if (it) periodText.value = "" }
        )
        Text("Belum tahu", color = Muted)
    }
    InfoStrip("Perkiraan akan mengikuti catatan berikutnya.")
    PrimaryButton(
        text = "Simpan dan lanjutkan",
        onClick = {
            // Empty fields are allowed; filled ones must be within range
            val cycle = cycleText.value.toIntOrNull()
            val period = periodText.value.toIntOrNull()
            when {
                // && binds tighter than ||, so each filled field is checked on its own. A cycle of
                // 12 is rejected even with the duration empty.
                cycle != null && cycle !in 15..90 || period != null && period !in 1..14 ->
                    viewModel.showMessage("Panjang siklus harus 15–90 dan durasi 1–14 hari.")
                else -> step.intValue = 7
            }
        }
    )
    // Skipping clears both fields, so partial input is never kept, then reaches step 7 without
    // validation.
    TextButton(
        onClick = {
            cycleText.value = ""
            periodText.value = ""
            step.intValue = 7
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Lewati dulu") }
}

@Composable
private fun ColumnScope.OnboardingNextButton(step: MutableIntState) {
    // Both buttons lead to step 5 and store nothing.
    PrimaryButton("Lanjutkan", { step.intValue = 5 })
    TextButton(onClick = { step.intValue = 5 }, modifier = Modifier.fillMaxWidth()) { Text("Lewati") }
}
