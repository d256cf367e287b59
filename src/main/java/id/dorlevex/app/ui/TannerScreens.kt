/*
 * Compose screens for an optional questionnaire that estimates breast and pubic-hair stages
 * separately from chosen descriptions, saves them as one record and shows the latest and past
 * records. The intro screen hands off to the flow screen. The flow screen keeps the current step
 * and both answer texts in saveable state, moves through two question screens and a review screen,
 * then turns each answer's list position into a stage with TannerEstimator before calling the view
 * model. The result and history screens read only vault records whose deletedAt is null.
 */
package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.TannerEstimator
import id.dorlevex.app.domain.TannerRecord
import id.dorlevex.app.domain.VaultState

@Composable
fun TannerIntroScreen(start: () -> Unit, done: () -> Unit) {
    Screen(
        title = "Kenali pubertas",
        onBack = done
    ) {
        Illustration("tanner", Modifier.fillMaxWidth().height(236.dp))
        PageHeading("Kenali perubahan tubuhmu", "Jawab beberapa pertanyaan untuk melihat perkiraan tahap Tanner.")
        GroupedList {
            Text("1. Tahap payudara")
            Text("2. Tahap rambut pubis")
        }
        Text("Keduanya dinilai dan disimpan terpisah.", color = muted)
        InfoStrip("Opsional · Hasil berasal dari jawabanmu, bukan penilaian klinis.")
        PrimaryButton("Mulai isi", start)
        TextButton(done, Modifier.fillMaxWidth()) { Text("Lewati dulu") }
    }
}

/**
 * Answers are matched back to a position with indexOf on exact text when saving, so each entry's
 * position in the list is what TannerEstimator receives.
 */
private val breastAnswers = listOf(
    "Belum ada perkembangan",
    "Mulai muncul tunas di bawah puting",
    "Payudara membesar; areola mengikuti kontur",
    "Areola dan puting membentuk tonjolan tambahan",
    "Areola kembali mengikuti kontur payudara",
    "Belum yakin"
)
private val pubicAnswers = listOf(
    "Belum ada rambut",
    "Mulai tumbuh, masih tipis dan jarang",
    "Lebih gelap, kasar, dan mulai meluas",
    "Lebih lebat di area kemaluan",
    "Meluas hingga bagian dalam paha",
    "Belum yakin"
)

@Composable
fun TannerFlowScreen(viewModel: MainViewModel, initialStep: Int = 0, done: () -> Unit) {
    // Step 0 is the breast question, step 1 the pubic-hair question, and any other value shows the
    // review; rememberSaveable keeps the step and both answers across recreation.
    var step by rememberSaveable { mutableIntStateOf(initialStep) }
    var breast by rememberSaveable { mutableStateOf<String?>(null) }
    var pubic by rememberSaveable { mutableStateOf<String?>(null) }
    when (step) {
        // Skip clears the answer before advancing, so an earlier pick is not saved; back from this
        // first step leaves the whole flow through done.
        0 -> TannerQuestionScreen(
            "Bagian 1 dari 2", .5f, "Perkembangan payudara",
            "Pilih gambaran yang paling sesuai.", breastAnswers, breast,
            "Areola adalah lingkaran kulit di sekitar puting. Ukuran payudara saja tidak menentukan tahap.",
            { breast = it }, { step = 1 }, { breast = null; step = 1 }, done
        )
        // Back here returns to step 0 instead of leaving, keeping both answers intact.
        1 -> TannerQuestionScreen(
            "Bagian 2 dari 2", 1f, "Perkembangan rambut pubis",
            "Pilih gambaran yang paling sesuai.", pubicAnswers, pubic,
            "Dinilai terpisah dari perkembangan payudara.",
            { pubic = it }, { step = 2 }, { pubic = null; step = 2 }, { step = 0 }
        )
        else -> Screen("Tinjau jawaban", { step = 1 }) {
            Text("Sudah sesuai dengan jawabanmu?", style = MaterialTheme.typography.headlineMedium)
            // Ubah jumps straight to that question; answering it then walks forward again through
            // the following steps back to the review.
            AppRow("Perkembangan payudara", breast ?: "Belum tersedia", actionLabel = "Ubah") { step = 0 }
            AppRow("Perkembangan rambut pubis", pubic ?: "Belum tersedia", actionLabel = "Ubah") { step = 1 }
            InfoStrip("Kamu boleh mengubah atau melewati jawaban. Kedua bagian tidak digabung menjadi satu skor.")
            PrimaryButton("Simpan dan lihat perkiraan", {
                // A null answer passes null. Text that is not in the list gives indexOf -1. For
                // example, "Mulai muncul tunas di bawah puting" passes index 1.
                val breastStage = TannerEstimator.stageForAnswerIndex(breast?.let(breastAnswers::indexOf))
                val pubicStage = TannerEstimator.stageForAnswerIndex(pubic?.let(pubicAnswers::indexOf))
                // A record is saved when at least one stage is non-null, so a record with one
                // missing stage is allowed.
                if (breastStage == null && pubicStage == null) {
                    viewModel.showMessage("Belum ada bagian yang dapat disimpan.")
                } else {
                    // localDate is stored as LocalDate.toString text, which the result and history
                    // screens read back with LocalDate.parse, so the two must keep the same ISO
                    // format; done is handed to saveTanner rather than called here.
                    viewModel.saveTanner(
                        TannerRecord(
                            localDate = java.time.LocalDate.now().toString(),
                            breastStage = breastStage,
                            pubicHairStage = pubicStage,
                            breastAnswer = breast,
                            pubicHairAnswer = pubic
                        ),
                        done
                    )
                }
            })
            TextButton({ step = 1 }, Modifier.fillMaxWidth()) { Text("Kembali") }
        }
    }
}

@Composable
private fun TannerQuestionScreen(
    progressLabel: String,
    progress: Float,
    title: String,
    subtitle: String,
    answers: List<String>,
    selected: String?,
    helper: String,
    onSelect: (String) -> Unit,
    next: () -> Unit,
    skip: () -> Unit,
    back: () -> Unit
) = Screen(
    "Kenali pubertas",
    back,
    10.dp,
    true,
    {
        // The label depends on progress: 0.5 shows Lanjutkan and 1 shows Tinjau jawaban. The
        // button stays disabled until an answer is chosen, while Lewati is always available.
        PrimaryButton(if (progress < 1f) "Lanjutkan" else "Tinjau jawaban", next, enabled = selected != null)
        TextButton(skip, Modifier.fillMaxWidth()) { Text("Lewati") }
    }
) {
    StepProgress(progressLabel, progress)
    PageHeading(title, subtitle)
    // Selection is decided by string equality, so two identical answer texts would both appear
    // selected.
    answers.forEach { ChoiceCard(it, selected = selected == it, onClick = { onSelect(it) }) }
    InfoStrip(helper)
}

@Composable
fun TannerResultScreen(vault: VaultState, home: () -> Unit, history: () -> Unit, edit: () -> Unit) {
    // Latest means the highest recordedAt among records not marked deleted, not the latest
    // localDate.
    val latest = vault.tannerRecords
        .filter { it.deletedAt == null }
        .maxByOrNull { it.recordedAt }
    if (latest == null) {
        // With nothing to show, the screen navigates to edit from a LaunchedEffect keyed on Unit,
        // which runs once instead of on every recomposition, and renders nothing itself.
        LaunchedEffect(Unit) { edit() }
        return
    }
    Screen("Perkiraan Tanner", home) {
        Text("Ringkasan dari jawabanmu", style = MaterialTheme.typography.headlineMedium)
        // LocalDate.parse throws if localDate is not in ISO format.
        Text("Dicatat ${idDate(latest.localDate.let(java.time.LocalDate::parse))}", color = muted)
        TannerResultRow("Perkembangan payudara", latest.breastStage)
        TannerResultRow("Perkembangan rambut pubis", latest.pubicHairStage)
        InfoStrip("Ini perkiraan dari jawabanmu, bukan penilaian klinis.")
        Text("Perkembangan tiap orang dapat berbeda. Tidak ada skor gabungan atau prediksi tanggal haid pertama.", color = muted)
        AppRow("Tinjau jawaban", onClick = edit)
        AppRow("Lihat riwayat", onClick = history)
        PrimaryButton("Kembali ke beranda", home)
    }
}

@Composable
private fun TannerResultRow(label: String, stage: Int?) {
    Surface(
        shape = cardShape,
        color = supportSurface,
        border = BorderStroke(1.dp, outlineSoft)
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            HeroIcon(Icons.Outlined.Insights, educationAccent, lilac)
            Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(label, style = MaterialTheme.typography.titleSmall)
                Surface(shape = controlShape, color = lilac) {
                    // A null stage, from a skipped part or an answer with no stage, shows Belum
                    // tersedia.
                    Text(
                        stage?.let { "Tahap $it" } ?: "Belum tersedia",
                        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = educationAccent,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

@Composable
fun TannerHistoryScreen(vault: VaultState, add: () -> Unit, done: () -> Unit) {
    Screen(onBack = done) {
        PageHeading("Riwayat Tanner", "Perkiraan berdasarkan jawaban yang pernah kamu isi.")
        // Uses the same deletedAt filter as the list below, so soft-deleted records alone still
        // count as empty.
        if (vault.tannerRecords.none { it.deletedAt == null }) {
            EmptyState("Belum ada perkiraan Tanner", "Pengisian bersifat opsional dan boleh dilewati.", "Mulai isi", add)
        } else {
            // Newest first by recordedAt; each card labels a missing stage the same way as the
            // result screen.
            vault.tannerRecords
                .filter { it.deletedAt == null }
                .sortedByDescending { it.recordedAt }
                .forEach {
                    AppCard {
                        Text(idDate(java.time.LocalDate.parse(it.localDate)), fontWeight = FontWeight.Bold)
                        Text("Payudara · ${it.breastStage?.let { s -> "Tahap $s" } ?: "Belum tersedia"}")
                        Text("Rambut pubis · ${it.pubicHairStage?.let { s -> "Tahap $s" } ?: "Belum tersedia"}")
                    }
                }
        }
        InfoStrip("Perubahan jawaban bukan ukuran keberhasilan.")
        // Shown in both branches, so the empty state offers two buttons that both call add.
        PrimaryButton("Isi kembali", add)
    }
}
