package id.dorlevex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.Manifest
import android.content.Context
import android.os.Build
import id.dorlevex.app.MainViewModel
import id.dorlevex.app.domain.BleedingCheckin
import id.dorlevex.app.domain.CycleCalculator
import id.dorlevex.app.domain.FlowLevel
import id.dorlevex.app.domain.ImportRules
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.Prediction
import id.dorlevex.app.domain.SymptomRecord
import id.dorlevex.app.domain.SyncUiState
import id.dorlevex.app.domain.TriAnswer
import id.dorlevex.app.domain.VaultState
import id.dorlevex.app.platform.ExportManager
import id.dorlevex.app.platform.ReminderScheduler
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

private val flowLabels = mapOf(
    FlowLevel.NONE to "Tidak ada", FlowLevel.SPOTTING to "Bercak", FlowLevel.LIGHT to "Sedikit",
    FlowLevel.MEDIUM to "Sedang", FlowLevel.HEAVY to "Banyak", FlowLevel.UNSURE to "Belum yakin",
)
private val answerLabels = mapOf(TriAnswer.YES to "Ya", TriAnswer.NO to "Tidak", TriAnswer.UNSURE to "Belum yakin")
private val symptomTags = listOf("Kram", "Sakit kepala", "Lelah", "Mual", "Nyeri punggung", "Suasana hati", "Jerawat")

/** Today in the profile's time zone, as the repository reckons it. */
private fun today(vault: VaultState): LocalDate = LocalDate.now(runCatching { ZoneId.of(vault.profile.timezone) }.getOrDefault(ZoneId.systemDefault()))

private fun parseDate(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

/** The prediction that the home, calendar and reminders share. */
fun predictionOf(vault: VaultState): Prediction? =
    CycleCalculator.predictNext(vault.periods.filter { it.deletedAt == null }.map(PeriodRecord::startDate), vault.profile.cycleLength)

private fun activePeriod(vault: VaultState): PeriodRecord? = vault.periods.firstOrNull { it.deletedAt == null && it.end == null }

@Composable
private fun <T> Choices(options: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { FilterChip(selected == it, { onSelect(it) }, { Text(label(it)) }) }
    }
}

@Composable
fun HomeScreen(vault: VaultState, navigate: (String) -> Unit) {
    val today = today(vault)
    val active = activePeriod(vault)
    Screen("Beranda") {
        PageHeading("Halo${vault.profile.nickname?.let { ", $it" } ?: ""}", "Catat dengan nyaman, sesuai pengalamanmu.")
        AppCard(containerColor = blush) {
            if (active != null) {
                Text("Hari ke-${CycleCalculator.inclusiveDays(active.startDate(), today)} menstruasi", style = MaterialTheme.typography.titleLarge)
                val durations = vault.periods.filter { it.deletedAt == null && it.end != null }.map { CycleCalculator.inclusiveDays(it.startDate(), it.endDate()!!) }
                val estimate = CycleCalculator.estimateEnd(active.startDate(), durations, vault.profile.periodLength)
                Text("Perkiraan selesai ${shortDateRange(estimate.from, estimate.to) ?: idDate(estimate.to)}", color = muted)
            } else {
                val prediction = predictionOf(vault)
                Text(prediction?.let { "Perkiraan haid berikutnya ${idDate(it.next)}" } ?: "Belum ada perkiraan", style = MaterialTheme.typography.titleLarge)
                Text(prediction?.let { "Rentang ${shortDateRange(it.from, it.to)} · perkiraan, bukan catatan aktual" } ?: "Catat beberapa siklus atau isi panjang siklus di profil.", color = muted)
            }
        }
        PrimaryButton(if (active != null) "Pemeriksaan harian" else "Mulai catat haid", { navigate("checkin") })
        AppRow("Kalender", "Hari haid dan perkiraan", DesignIcons.calendarMonth, onClick = { navigate("calendar") })
        AppRow("Perkiraan siklus", "Kapan haid berikutnya", Icons.Outlined.Insights, onClick = { navigate("prediction") })
        AppRow("Ringkasan bulanan", "Haid dan gejala per bulan", DesignIcons.showChart, onClick = { navigate("summary") })
        AppRow("Catat gejala", "Nyeri, keluhan, dan catatan", Icons.Outlined.EditNote, onClick = { navigate("symptom") })
        AppRow("Kenali pubertas", "Perkiraan tahap Tanner", onClick = { navigate("tanner") })
        AppRow("Edukasi", "Artikel, video, dan infografik", DesignIcons.menuBook, onClick = { navigate("education") })
    }
}

@Composable
fun CheckinScreen(vault: VaultState, viewModel: MainViewModel, initialDate: LocalDate?, done: () -> Unit) {
    val active = activePeriod(vault)
    var date by rememberSaveable { mutableStateOf((initialDate ?: today(vault)).toString()) }
    var flow by rememberSaveable { mutableStateOf<FlowLevel?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    Screen(if (active == null) "Mulai haid" else "Pemeriksaan harian", done) {
        FormField("Tanggal (TTTT-BB-HH)", date, { date = it })
        if (active == null) {
            PageHeading("Haid dimulai", "Pilih aliran di hari pertama. Catatan bersifat opsional.")
            Choices(FlowLevel.entries.filter { it != FlowLevel.NONE && it != FlowLevel.UNSURE }, flow, { flowLabels.getValue(it) }) { flow = it }
            FormField("Catatan", note, { note = it })
            PrimaryButton("Mulai catatan", {
                val start = parseDate(date)
                when {
                    start == null -> viewModel.showMessage("Tanggal tidak valid.")
                    flow == null -> viewModel.showMessage("Pilih aliran haid.")
                    else -> viewModel.startPeriod(start, flow!!, { viewModel.showMessage("Haid mulai dicatat.") }, note)
                }
            })
        } else {
            var soaked by rememberSaveable { mutableStateOf<TriAnswer?>(null) }
            var dizzy by rememberSaveable { mutableStateOf<TriAnswer?>(null) }
            var pain by rememberSaveable { mutableStateOf<Int?>(null) }
            var end by rememberSaveable { mutableStateOf(today(vault).toString()) }
            Text("Haid sejak ${idDate(active.startDate())}", color = muted)
            SectionTitle("Aliran")
            Choices(FlowLevel.entries, flow, { flowLabels.getValue(it) }) { flow = it }
            SectionTitle("Pembalut penuh tiap jam?")
            Choices(TriAnswer.entries, soaked, { answerLabels.getValue(it) }) { soaked = it }
            SectionTitle("Pusing?")
            Choices(TriAnswer.entries, dizzy, { answerLabels.getValue(it) }) { dizzy = it }
            SectionTitle("Nyeri (0–10)")
            Choices((0..10).toList(), pain, { it.toString() }) { pain = it }
            FormField("Catatan", note, { note = it })
            PrimaryButton("Simpan pemeriksaan", {
                val day = parseDate(date)
                when {
                    day == null -> viewModel.showMessage("Tanggal tidak valid.")
                    flow == null -> viewModel.showMessage("Pilih aliran haid.")
                    else -> viewModel.saveCheckin(BleedingCheckin(periodId = active.id, date = day.toString(), flow = flow!!, soakedHourly = soaked, dizzy = dizzy, pain = pain, note = note)) {
                        viewModel.showMessage("Pemeriksaan tersimpan.")
                    }
                }
            })
            SectionTitle("Haid sudah selesai?")
            FormField("Hari terakhir keluar darah (TTTT-BB-HH)", end, { end = it })
            SecondaryButton("Selesaikan haid", {
                parseDate(end)?.let { last -> viewModel.finishPeriod(active.id, last) { viewModel.showMessage("Haid selesai dicatat.") } }
                    ?: viewModel.showMessage("Tanggal tidak valid.")
            })
        }
    }
}

@Composable
fun HistoryScreen(vault: VaultState, viewModel: MainViewModel, navigate: (String) -> Unit) {
    var correcting by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    Screen("Riwayat") {
        SectionTitle("Menstruasi")
        val periods = vault.periods.filter { it.deletedAt == null }.sortedByDescending { it.start }
        if (periods.isEmpty()) Text("Belum ada catatan menstruasi.", color = muted)
        periods.forEach { period ->
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${idDate(period.startDate())} – ${period.endDate()?.let(::idDate) ?: "berjalan"}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                vault.checkins.filter { it.periodId == period.id }.sortedWith(BleedingCheckinDateComparator()).forEach {
                    Text("${it.date} · ${flowLabels.getValue(it.flow)}${it.pain?.let { p -> " · nyeri $p" } ?: ""}${if (it.note.isNotBlank()) " · ${it.note}" else ""}", color = muted)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (period.end == null) TextButton({ navigate("checkin") }) { Text("Selesaikan") }
                    else TextButton({ viewModel.reopenPeriod(period.id) }) { Text("Buka kembali") }
                    TextButton({ correcting = period.id }) { Text("Perbaiki tanggal") }
                    TextButton({ deleting = period.id }) { Text("Hapus", color = destructive) }
                }
                if (correcting == period.id) CorrectPeriod(period, viewModel) { correcting = null }
                if (deleting == period.id) Confirmation(
                    title = "Hapus catatan ini?", body = "Pemeriksaan harian di catatan ini ikut terhapus.",
                    primary = "Hapus", secondary = "Batal",
                    onPrimary = { viewModel.deletePeriod(period.id) { deleting = null; viewModel.showMessage("Catatan dihapus.") } },
                    onSecondary = { deleting = null }, destructive = true,
                )
            }
        }
        SectionTitle("Gejala")
        val symptoms = vault.symptoms.filter { it.deletedAt == null }.sortedByDescending { it.date }
        if (symptoms.isEmpty()) Text("Belum ada catatan gejala.", color = muted)
        symptoms.forEach { symptom ->
            AppCard {
                Text(idDate(LocalDate.parse(symptom.date)), fontWeight = FontWeight.Bold)
                Text(listOfNotNull(symptom.score?.let { "Nyeri $it/10" }, symptom.tags.joinToString().ifBlank { null }, symptom.note.ifBlank { null }).joinToString(" · ").ifBlank { "Tanpa rincian" }, color = muted)
                Row {
                    TextButton({ navigate("symptom:${symptom.id}") }) { Text("Ubah") }
                    TextButton({ viewModel.deleteSymptom(symptom.id) { viewModel.showMessage("Gejala dihapus.") } }) { Text("Hapus", color = destructive) }
                }
            }
        }
        PrimaryButton("Tambah gejala", { navigate("symptom") })
    }
}

@Composable
private fun CorrectPeriod(period: PeriodRecord, viewModel: MainViewModel, close: () -> Unit) {
    var start by rememberSaveable { mutableStateOf(period.start) }
    var end by rememberSaveable { mutableStateOf(period.end.orEmpty()) }
    FormField("Tanggal mulai", start, { start = it })
    FormField("Tanggal selesai (kosongkan bila berjalan)", end, { end = it })
    PrimaryButton("Simpan tanggal", {
        val newStart = parseDate(start)
        val newEnd = if (end.isBlank()) null else parseDate(end)
        if (newStart == null || (end.isNotBlank() && newEnd == null)) viewModel.showMessage("Tanggal tidak valid.")
        else viewModel.correctPeriod(period.id, newStart, newEnd) { close(); viewModel.showMessage("Tanggal diperbarui.") }
    })
}

@Composable
fun SymptomScreen(vault: VaultState, viewModel: MainViewModel, editId: String?, done: () -> Unit) {
    val editing = vault.symptoms.firstOrNull { it.id == editId && it.deletedAt == null }
    var date by rememberSaveable { mutableStateOf(editing?.date ?: today(vault).toString()) }
    var score by rememberSaveable { mutableStateOf(editing?.score) }
    var tags by rememberSaveable { mutableStateOf(editing?.tags.orEmpty()) }
    var note by rememberSaveable { mutableStateOf(editing?.note.orEmpty()) }
    var confirmReplace by remember { mutableStateOf(false) }
    Screen(if (editing == null) "Catat gejala" else "Ubah gejala", done) {
        FormField("Tanggal (TTTT-BB-HH)", date, { date = it; confirmReplace = false })
        SectionTitle("Nyeri (0–10)")
        Choices(listOf<Int?>(null) + (0..10), score, { it?.toString() ?: "Belum yakin" }) { score = it }
        SectionTitle("Keluhan")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            symptomTags.forEach { tag -> FilterChip(tag in tags, { tags = if (tag in tags) tags - tag else tags + tag }, { Text(tag) }) }
        }
        FormField("Catatan", note, { note = it })
        fun save(replace: Boolean) {
            val day = parseDate(date) ?: return viewModel.showMessage("Tanggal tidak valid.")
            val record = (editing ?: SymptomRecord(date = day.toString())).copy(date = day.toString(), score = score, tags = tags, note = note)
            viewModel.saveSymptom(record, replace) { viewModel.showMessage("Gejala tersimpan."); done() }
        }
        if (confirmReplace) Confirmation(
            title = "Ganti catatan di tanggal ini?", body = "Tanggal ini sudah memiliki catatan gejala. Catatan lama diganti.",
            primary = "Ganti", secondary = "Batal", onPrimary = { save(true) }, onSecondary = { confirmReplace = false },
        ) else PrimaryButton("Simpan gejala", {
            val day = parseDate(date)?.toString()
            // One record per date: a visible one is replaced only after confirming.
            if (vault.symptoms.none { it.date == day && it.id != editing?.id && it.deletedAt == null }) save(false) else confirmReplace = true
        })
    }
}

@Composable
fun RemindersScreen(vault: VaultState, viewModel: MainViewModel, done: () -> Unit) {
    val context = LocalContext.current
    // From Android 13 ReminderReceiver posts nothing without this; the reminders are scheduled either way.
    val notify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val prefs = remember { context.getSharedPreferences(ReminderScheduler.PREFS, Context.MODE_PRIVATE) }
    var daily by rememberSaveable { mutableStateOf(prefs.getBoolean("enabled", false)) }
    var time by rememberSaveable { mutableStateOf(prefs.getString("time", "19:00")!!) }
    var days by rememberSaveable { mutableStateOf(prefs.getString("days", "1,2,3,4,5,6,7")!!.split(",").mapNotNull { it.toIntOrNull() }.toSet()) }
    var generic by rememberSaveable { mutableStateOf(prefs.getBoolean("generic", true)) }
    var period by rememberSaveable { mutableStateOf(prefs.getBoolean("period_enabled", false)) }
    var periodTime by rememberSaveable { mutableStateOf(prefs.getString("period_time", "19:00")!!) }
    var offset by rememberSaveable { mutableStateOf(prefs.getInt("period_offset", 2)) }
    val prediction = predictionOf(vault)
    Screen("Pengingat", done) {
        SectionTitle("Pengingat harian")
        SwitchRow("Aktifkan pengingat harian", daily) { daily = it }
        FormField("Jam (JJ:MM)", time, { time = it })
        Choices((1..7).toList(), null, { listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")[it - 1] + if (it in days) " ✓" else "" }) { days = if (it in days) days - it else days + it }
        SwitchRow("Kata-kata umum di notifikasi", generic) { generic = it }
        SectionTitle("Pengingat haid")
        SwitchRow("Ingatkan sebelum perkiraan haid", period) { period = it }
        FormField("Jam (JJ:MM)", periodTime, { periodTime = it })
        Choices(listOf(1, 2, 3), offset, { "$it hari sebelumnya" }) { offset = it }
        Text(prediction?.let { "Perkiraan berikutnya ${idDate(it.next)}" } ?: "Belum ada perkiraan; pengingat haid menunggu perkiraan.", color = muted)
        PrimaryButton("Simpan pengingat", {
            val dailyTime = runCatching { LocalTime.parse(time.trim()) }.getOrNull()
            val periodAt = runCatching { LocalTime.parse(periodTime.trim()) }.getOrNull()
            if (dailyTime == null || periodAt == null) return@PrimaryButton viewModel.showMessage("Jam tidak valid. Gunakan JJ:MM.")
            if ((daily || period) && Build.VERSION.SDK_INT >= 33) notify.launch(Manifest.permission.POST_NOTIFICATIONS)
            ReminderScheduler.configure(context, daily, dailyTime, vault.profile.timezone, generic, days)
            ReminderScheduler.configurePeriod(context, period, periodAt, vault.profile.timezone, offset, prediction?.next)
            done()
        })
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
fun DataScreen(vault: VaultState, preview: ImportRules.Report?, viewModel: MainViewModel, done: () -> Unit) {
    val context = LocalContext.current
    var pending by remember { mutableStateOf<ByteArray?>(null) }
    var wiping by remember { mutableStateOf(false) }
    fun write(uri: android.net.Uri?) {
        val bytes = pending ?: return
        if (uri == null) return
        runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
            .onSuccess { viewModel.showMessage("Ekspor tersimpan.") }
            .onFailure { viewModel.showMessage("Ekspor gagal disimpan.") }
        pending = null
    }
    val saveJson = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json"), ::write)
    val saveCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv"), ::write)
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf"), ::write)
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching { context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }
            .onSuccess { viewModel.prepareImport(it) {} }
            .onFailure { viewModel.showMessage("File tidak dapat dibaca.") }
    }
    Screen("Kelola data", done) {
        SectionTitle("Ekspor")
        InfoStrip("File ekspor berisi data pribadi. Simpan di tempat yang aman.")
        SecondaryButton("Ekspor JSON", { pending = ExportManager.json(vault); saveJson.launch("dorlevex.json") })
        SecondaryButton("Ekspor CSV", { pending = ExportManager.csv(vault); saveCsv.launch("dorlevex.csv") })
        SecondaryButton("Ekspor PDF", { pending = ExportManager.pdf(vault); savePdf.launch("dorlevex.pdf") })
        SectionTitle("Impor")
        if (preview == null) SecondaryButton("Pilih file JSON", { open.launch(arrayOf("application/json", "text/plain")) })
        else AppCard {
            Text("Pratinjau impor", style = MaterialTheme.typography.titleMedium)
            Text("${preview.periodsToAdd} menstruasi, ${preview.checkinsToAdd} pemeriksaan, ${preview.symptomsToAdd} gejala, ${preview.tannerToAdd} Tanner ditambahkan")
            Text("${preview.duplicatesSkipped} duplikat dilewati", color = muted)
            preview.problems.forEach { Text(it, color = destructive) }
            if (preview.canApply) PrimaryButton("Impor sekarang", { viewModel.confirmImport {} })
            SecondaryButton("Batal", { viewModel.cancelImport() })
        }
        SectionTitle("Hapus catatan")
        if (wiping) Confirmation(
            title = "Hapus semua catatan kesehatan?", body = "Menstruasi, pemeriksaan, gejala, dan Tanner di perangkat ini dihapus. Profil dan pengaturan tetap.",
            primary = "Hapus semua", secondary = "Batal", onPrimary = { wiping = false; viewModel.wipeHealth() }, onSecondary = { wiping = false }, destructive = true,
        ) else SecondaryButton("Hapus catatan kesehatan", { wiping = true })
    }
}

private fun syncLabel(state: SyncUiState): String = when (state) {
    SyncUiState.CloudOff -> "Cadangan cloud nonaktif. Catatan hanya di perangkat ini."
    is SyncUiState.Synced -> "Tersinkron${state.at?.let { " · ${it.take(16).replace('T', ' ')}" } ?: ""}"
    is SyncUiState.Syncing -> "Menyinkronkan ${state.pending} perubahan…"
    is SyncUiState.WaitingForConnection -> "${state.pending} perubahan menunggu koneksi"
    is SyncUiState.NeedsSignIn -> state.reason
    is SyncUiState.NeedsConflictReview -> "Ada ${state.conflicts} perbedaan dengan salinan cloud. Tinjau sebelum melanjutkan."
    is SyncUiState.RevocationPending -> "Pencabutan persetujuan menunggu dikirim ke server."
    is SyncUiState.Rejected -> state.reason
}

private fun countsOf(vault: VaultState) =
    "${vault.periods.count { it.deletedAt == null }} menstruasi, ${vault.checkins.count { it.deletedAt == null }} pemeriksaan, ${vault.symptoms.count { it.deletedAt == null }} gejala"

@Composable
fun CloudScreen(viewModel: MainViewModel, signedIn: Boolean, navigate: (String) -> Unit, done: () -> Unit) {
    val sync by viewModel.syncState.collectAsState()
    val state by viewModel.uiState.collectAsState()
    val remote by viewModel.remoteCopy.collectAsState()
    val comparison by viewModel.comparisonMessage.collectAsState()
    val vault = state.vault
    Screen("Penyimpanan cloud", done) {
        PageHeading("Cadangan terenkripsi", "Opsional. Kamu bisa mematikannya kapan saja.")
        InfoStrip(syncLabel(sync))
        if (!signedIn) PrimaryButton("Masuk atau buat akun", { navigate("auth_entry") })
        else {
            SwitchRow("Cadangan cloud", vault.cloud.enabled) { viewModel.setCloudSync(it) }
            SwitchRow("Sinkronkan perkiraan Tanner", vault.consent.tannerSyncGranted) { viewModel.setTannerSync(it) }
            SecondaryButton("Sinkronkan sekarang", { viewModel.syncNow() })
            SecondaryButton("Bandingkan dengan salinan cloud", { viewModel.loadComparison() })
            comparison?.let { Text(it, color = muted) }
            remote?.let {
                AppCard {
                    Text("Di perangkat: ${countsOf(vault)}")
                    Text("Di cloud: ${countsOf(it)}")
                }
            }
            AppRow("Akun dan keamanan", onClick = { navigate("auth_security") })
        }
    }
}
