/*
 * Draws three period-tracking screens (a month calendar, a next-period prediction and a monthly
 * summary) from a VaultState. Each screen first drops soft-deleted period records, then derives
 * its figures through CycleCalculator before laying out Compose UI. The calendar and summary keep
 * the shown month in local remembered state and page it by one month at a time. The Kalender and
 * Perkiraan screens treat an ongoing period as running up to today, while the summary counts only
 * records that have an end date. Navigation and saving are done through lambdas the caller passes
 * in.
 */
package id.dorlevex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import id.dorlevex.app.domain.CycleCalculator
import id.dorlevex.app.domain.PeriodRecord
import id.dorlevex.app.domain.VaultState
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shows a Monday-first month grid that marks logged period days and predicted days, plus details
 * for one selected date; add receives the selected date and done closes the screen.
 */
@Composable
fun CalendarScreen(vault: VaultState, add: (LocalDate) -> Unit = {}, done: () -> Unit) {
    // The month and the selected date are separate states, so paging to another month leaves the
    // selection and the details below unchanged.
    var month by remember { mutableStateOf(YearMonth.now()) }; var selected by remember { mutableStateOf(LocalDate.now()) }
    // Records with a deletedAt value are soft-deleted and take no part in the grid, the prediction
    // or the cycle-day count.
    val periods = vault.periods.filter { it.deletedAt == null }
    val prediction = CycleCalculator.predictNext(periods.map(PeriodRecord::startDate), vault.profile.cycleLength)
    val actual = periods.flatMap { record ->
        val end = record.endDate() ?: maxOf(LocalDate.now(), record.startDate())
        generateSequence(record.startDate()) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
    }.toSet()
    // Every day from the prediction's from to its to, both included; with no prediction nothing is
    // marked as estimated.
    val estimates = prediction?.let { generateSequence(it.from) { d -> d.plusDays(1) }.takeWhile { d -> !d.isAfter(it.to) }.toSet() } ?: emptySet()
    Screen("Kalender", done, showBack = true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { IconButton({ month = month.minusMonths(1) }) { Text("‹") }; Text(month.format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale("id","ID"))), Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge); IconButton({ month = month.plusMonths(1) }) { Text("›") } }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label order must match the Monday-first offset computed below.
            Row(Modifier.fillMaxWidth()) { listOf("Sen","Sel","Rab","Kam","Jum","Sab","Min").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, color = muted, style = MaterialTheme.typography.bodyMedium) } }
            // Weeks start on Monday; leading cells before the 1st stay empty
            val start = month.atDay(1).dayOfWeek.value - 1; val count = month.lengthOfMonth(); val rows = (start + count + 6) / 7
            // Example: a 31-day month starting on Wednesday gives start 2 and rows (2+31+6)/7 = 5;
            // the cell at row 0, col 2 gets day 1, and earlier cells get 0 or -1, which fall
            // outside 1..count.
            for (row in 0 until rows) Row(Modifier.fillMaxWidth()) { for (col in 0 until 7) { val day = row*7+col-start+1
                if (day !in 1..count) Spacer(Modifier.weight(1f).aspectRatio(1f)) else {
                    // A day that is both logged and predicted counts only as logged, so the actual
                    // record wins over the estimate.
                    val date = month.atDay(day); val actualDay = date in actual; val estimatedDay = date in estimates && !actualDay
                    // The dashed ring is drawn after the content and left out on the selected day,
                    // where the solid berry border takes its place.
                    Surface(onClick={ selected=date }, modifier=Modifier.weight(1f).aspectRatio(1f).padding(3.dp)
                        .drawWithContent { drawContent(); if (estimatedDay && selected != date) drawCircle(berry, radius=size.minDimension/2 - 1.dp.toPx(), style=Stroke(1.dp.toPx(), pathEffect=PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))) },
                        shape=CircleShape, color=if(actualDay) blush else Color.Transparent, border= if (selected==date) BorderStroke(1.5.dp, berry) else null) { Box(contentAlignment=Alignment.Center) { Text(day.toString(), color=if(selected==date || actualDay || estimatedDay) berry else ink) } } } } }
        }
        // These two dots match the cell fills above: a blush fill for logged days and a berry
        // outline for estimated ones.
        Row(horizontalArrangement=Arrangement.spacedBy(20.dp)) { LegendDot(blush, false, "Haid tercatat"); LegendDot(Color.White, true, "Perkiraan") }
        HorizontalDivider(color=outlineSoft)
        Text(selected.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale("id","ID"))), style = MaterialTheme.typography.titleLarge)
        // Cycle day is taken from the latest start on or before the selected date. If no such
        // start exists, it is null and the line below is hidden.
        val cycleDay = periods.map { it.startDate() }.filterNot { it.isAfter(selected) }.maxOrNull()?.let { CycleCalculator.inclusiveDays(it, selected) }
        if (cycleDay != null) Text("Hari ke-$cycleDay siklus", color=muted)
        // Check-ins are matched on the date's ISO text form, so a stored date in any other format
        // would never match.
        val check = vault.checkins.find { it.date == selected.toString() }
        AppRow(if (check==null) "Belum ada catatan hari ini" else "Catatan tersimpan", check?.let { "Aliran ${it.flow.name.lowercase()} · nyeri ${it.pain ?: "belum diisi"}" })
        // Entries can't be made for future dates; the button stays enabled for today and earlier.
        PrimaryButton("Catat untuk tanggal ini", { add(selected) }, enabled = !selected.isAfter(LocalDate.now()))
        Text("Perkiraan dapat berubah dan tidak menjadi catatan aktual.", color=muted, style=MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Explains the next predicted period and the history it rests on; reminders and history open other
 * screens.
 */
@Composable fun PredictionScreen(vault: VaultState, done: () -> Unit, reminders: () -> Unit, history: () -> Unit) {
    val periods = vault.periods.filter { it.deletedAt == null }
    val prediction = CycleCalculator.predictNext(periods.map(PeriodRecord::startDate), vault.profile.cycleLength)
    // Only closed records have a duration, so an ongoing period adds nothing here.
    val durations = periods.mapNotNull { it.endDate()?.let { end -> CycleCalculator.inclusiveDays(it.startDate(), end) } }
    // Duplicate start dates are removed and the rest sorted before pairing neighbours, so three
    // distinct starts give two intervals.
    val intervals = periods.map(PeriodRecord::startDate).distinct().sorted().zipWithNext(CycleCalculator::intervalDays)
    Screen("Perkiraan siklus", done, showBack = true, bottomBar = { PrimaryButton("Atur pengingat", reminders) }) {
        Text("HAID BERIKUTNYA", color=berry, style=MaterialTheme.typography.labelLarge)
        // Both a missing prediction and a null result from shortDateRange fall back to the same
        // placeholder.
        Text(prediction?.let { shortDateRange(it.from, it.to) ?: "Belum tersedia" } ?: "Belum tersedia", style=MaterialTheme.typography.displaySmall)
        // Only a basis of "history" reports a sample count; any other basis is described as coming
        // from the entered cycle length.
        Text(prediction?.let { "Berdasarkan ${if (it.basis == "history") "${it.sampleCount} interval siklus" else "isian panjang siklus"}" } ?: "Catat tanggal aktual agar perkiraan dapat dihitung.", color=muted)
        AssistChip({}, { Text("Perkiraan") })
        // A min–max range appears only with at least two intervals; otherwise the prediction's
        // meanDays is shown, or a dash if there is no prediction.
        Surface(shape=controlShape, color=supportSurface) { Box(Modifier.padding(horizontal=16.dp, vertical=8.dp)) { SummaryLine("Panjang siklus", if (intervals.size>1) "${intervals.min()}–${intervals.max()} hari" else prediction?.let { "${it.meanDays} hari" } ?: "—") } }
        // The average is cut down by toInt, so durations of 4 and 5 days show as 4.
        Surface(shape=controlShape, color=supportSurface) { Box(Modifier.padding(horizontal=16.dp, vertical=8.dp)) { SummaryLine("Durasi haid tercatat", durations.takeIf{it.isNotEmpty()}?.average()?.toInt()?.let { "$it hari" } ?: "—", Icons.Outlined.WaterDrop) } }
        SectionTitle("Bagaimana dihitung?")
        Text("DorleVex menggunakan jarak antar tanggal mulai aktual. Tanggal perkiraan tidak pernah mengubah atau menutup catatan.")
        InfoStrip("Perkiraan berubah ketika catatan aktual diperbaiki atau ditambahkan.")
        AppRow("Lihat riwayat siklus", onClick=history)
    }
}

/**
 * Totals one month's closed period days, symptom entries and highest pain score. The month can be
 * paged, and export is handed to the caller.
 */
@Composable fun MonthlySummaryScreen(vault: VaultState, export: () -> Unit = {}, done: () -> Unit) {
    // Symptom dates are parsed with LocalDate.parse, which throws on text that isn't an ISO date.
    // Only closed periods add to the day total, each through its overlap with the shown month.
    var month by remember { mutableStateOf(YearMonth.now()) }; val periods=vault.periods.filter{it.deletedAt==null&&it.end!=null}; val days=periods.sumOf{CycleCalculator.monthIntersectionDays(it.startDate(),it.endDate()!!,month)}; val symptoms=vault.symptoms.filter{it.deletedAt==null&&YearMonth.from(LocalDate.parse(it.date))==month}
    // The symptom tile counts the filtered symptom records, and the pain tile shows a dash when
    // none of them has a score.
    Screen("Ringkasan bulanan", done, showBack = true) { MonthSelector(month){month=it}; SectionTitle("Ringkasan"); Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) { StatTile("$days hari", "Haid di bulan ini", Modifier.weight(1f), Icons.Outlined.WaterDrop); StatTile("${symptoms.size} hari", "Catatan gejala", Modifier.weight(1f), Icons.Outlined.FavoriteBorder); StatTile(symptoms.mapNotNull{it.score}.maxOrNull()?.let{"$it/10"}?:"—", "Nyeri tertinggi", Modifier.weight(1f), DesignIcons.bolt) }; SectionTitle("Catatan haid")
        // Lists each closed period that overlaps the month, giving both its full length and the
        // part that falls inside the month.
        vault.periods.filter{it.deletedAt==null&&it.end!=null&&CycleCalculator.monthIntersectionDays(it.startDate(),it.endDate()!!,month)>0}.forEach{AppRow(shortDateRange(it.startDate(),it.endDate()!!),"Total ${CycleCalculator.inclusiveDays(it.startDate(),it.endDate()!!)} hari; ${CycleCalculator.monthIntersectionDays(it.startDate(),it.endDate()!!,month)} hari jatuh di bulan ini.")}
        // Tags are merged across all of the month's symptom records and duplicates removed; a
        // placeholder shows when there are none.
        SectionTitle("Catatanmu"); Text(symptoms.flatMap{it.tags}.distinct().ifEmpty{listOf("Belum ada gejala tercatat")}.joinToString(" · "), color=muted)
        // The secondary button calls done, the same callback as the back action.
        PrimaryButton("Ekspor ringkasan", export); SecondaryButton("Lihat detail riwayat", done)
    }
}

/**
 * A tinted card with an icon, the value in large text and a muted label; the caller's modifier
 * sets its width share.
 */
@Composable private fun StatTile(value: String, label: String, modifier: Modifier, icon: ImageVector) { Surface(modifier, shape=controlShape, color=supportSurface) { Column(Modifier.padding(16.dp), verticalArrangement=Arrangement.spacedBy(6.dp)) { Icon(icon,null, Modifier.size(24.dp), berry); Text(value, color=ink, style=MaterialTheme.typography.titleLarge); Text(label, color=muted, style=MaterialTheme.typography.bodyMedium) } } }
/**
 * Holds no state of its own: it passes the previous or next month to change, and the caller must
 * store that month for the label to update.
 */
@Composable fun MonthSelector(month: YearMonth, change:(YearMonth)->Unit) {
    Surface(shape=controlShape, color=supportSurface, border=BorderStroke(1.dp,outlineSoft)) { Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically){IconButton({change(month.minusMonths(1))}){Text("‹")}; Text(month.format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale.forLanguageTag("id-ID"))), Modifier.weight(1f),textAlign=TextAlign.Center,style=MaterialTheme.typography.titleMedium); IconButton({change(month.plusMonths(1))}){Text("›")}} }
}
/**
 * A 12 dp circle beside a label; outline adds a berry border so a white fill stays visible.
 */
@Composable private fun LegendDot(color: Color, outline: Boolean, label: String) { Row(verticalAlignment=Alignment.CenterVertically){Surface(Modifier.size(12.dp), shape=CircleShape,color=color,border= if(outline)BorderStroke(1.dp,berry)else null){}; Spacer(Modifier.width(6.dp)); Text(label,color=muted,style=MaterialTheme.typography.bodyMedium)} }
