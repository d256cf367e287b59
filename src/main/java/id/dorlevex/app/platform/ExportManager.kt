/*
 * Turns a VaultState into three byte-array exports: pretty-printed JSON of the whole vault with
 * the cloud email cleared, a CSV table, and a paginated PDF summary. The CSV and PDF paths both
 * drop periods, symptoms and Tanner records whose deletedAt is set, and both list each period's
 * checkins under that period. Each call builds its output from scratch and keeps no state between
 * calls.
 */
package id.dorlevex.app.platform

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import id.dorlevex.app.domain.CloudState
import id.dorlevex.app.domain.CycleCalculator
import id.dorlevex.app.domain.VaultState
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.serialization.json.Json

object ExportManager {
    fun json(vault: VaultState): ByteArray {
        // encodeDefaults writes fields that still hold their default values, so the export shows
        // every field explicitly. A new Json instance is built on each call.
        val json = Json { prettyPrint = true; encodeDefaults = true }
        // Only the exported copy loses the email; the vault passed in is not changed.
        val exported = vault.copy(cloud = vault.cloud.copy(email = null))
        return json.encodeToString(VaultState.serializer(), exported).encodeToByteArray()
    }

    fun csv(vault: VaultState): ByteArray {
        // Every row has exactly these seven columns. Tanner rows reuse the last column for the
        // stage number.
        val rows = mutableListOf(listOf("jenis", "tanggal_mulai_atau_tanggal", "tanggal_akhir", "durasi", "nilai_nyeri", "gejala_atau_area", "catatan_atau_tahap"))
        vault.periods.filter { it.deletedAt == null }.forEach { period ->
            rows += listOf("menstruasi", period.start, period.end.orEmpty(), period.endDate()?.let { CycleCalculator.inclusiveDays(period.startDate(), it).toString() }.orEmpty(), "", "", "")
            // Checkins are reached only through an active period, so a checkin whose periodId
            // matches no active period is left out of the CSV.
            vault.checkins.filter { it.periodId == period.id }.forEach { checkin ->
                rows += listOf("pemeriksaan", checkin.date, "", "", checkin.pain?.toString().orEmpty(), checkin.flow.name, checkin.note)
            }
        }
        vault.symptoms.filter { it.deletedAt == null }.forEach { symptom ->
            rows += listOf("gejala", symptom.date, "", "", symptom.score?.toString().orEmpty(), symptom.tags.joinToString("|"), symptom.note)
        }
        // Each Tanner record yields two rows, one for each area, so a missing stage in one area
        // leaves only that row's stage cell empty.
        vault.tannerRecords.filter { it.deletedAt == null }.forEach { record ->
            rows += listOf("tanner", record.localDate, "", "", "", "payudara", record.breastStage?.toString().orEmpty())
            rows += listOf("tanner", record.localDate, "", "", "", "rambut_pubis", record.pubicHairStage?.toString().orEmpty())
        }
        // Rows are joined with CRLF and the body ends with a trailing CRLF.
        val body = rows.joinToString("\r\n") { row ->
            row.joinToString(",") { csvCell(it) }
        } + "\r\n"
        // UTF-8 byte order mark so spreadsheet apps detect the encoding
        return byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + body.encodeToByteArray()
    }

    // Quotes the cell and prefixes formula-like values so spreadsheets treat them as text
    internal fun csvCell(raw: String): String {
        // The check ignores leading spaces, but the original text is kept. For example, " =1+2"
        // becomes "' =1+2". Any value starting with "-", including a negative number, also gets
        // the prefix.
        val spreadsheetSafe = if (raw.trimStart().let { it.startsWith("=") || it.startsWith("+") || it.startsWith("-") || it.startsWith("@") }) "'$raw" else raw
        // Embedded quotes are doubled, so a"b becomes "a""b" and commas inside a cell stay in one
        // field.
        return "\"" + spreadsheetSafe.replace("\"", "\"\"") + "\""
    }

    fun pdf(vault: VaultState): ByteArray {
        val document = PdfDocument()
        val paint = Paint().apply { isAntiAlias = true; color = android.graphics.Color.rgb(41, 32, 54); textSize = 14f }
        val title = Paint(paint).apply { textSize = 24f; isFakeBoldText = true; color = android.graphics.Color.rgb(180, 35, 103) }
        var pageNumber = 1
        // 595 by 842 points is the A4 page size. Page numbers start at 1.
        var page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        var y = 58f
        fun line(text: String, bold: Boolean = false) {
            // Once y passes 790, the current page is finished and a new one starts at the top
            // margin of 58, so a line is never drawn past the bottom.
            if (y > 790f) {
                document.finishPage(page); pageNumber += 1
                page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()); y = 58f
            }
            // Text is cut to 85 characters with no wrapping, so a long note loses its tail.
            page.canvas.drawText(text.take(85), 44f, y, if (bold) title else paint)
            y += if (bold) 38f else 24f
        }
        line("Ringkasan DorleVex", true)
        line("Dibuat ${LocalDate.now()} • File ini berisi data pribadi")
        line("Menstruasi", true)
        vault.periods.filter { it.deletedAt == null }.sortedBy { it.start }.forEach { period ->
            val end = period.end ?: "berjalan"
            val days = period.endDate()?.let { " • ${CycleCalculator.inclusiveDays(period.startDate(), it)} hari" }.orEmpty()
            line("${period.start} – $end$days")
            vault.checkins.filter { it.periodId == period.id }.sortedBy { it.date }.forEach {
                line("  ${it.date}: ${it.flow.name.lowercase()}, nyeri ${it.pain ?: "belum diisi"}, ${it.note}")
            }
        }
        line("Gejala", true)
        vault.symptoms.filter { it.deletedAt == null }.sortedBy { it.date }.forEach { symptom ->
            val pain = symptom.score?.let { "nyeri $it/10" } ?: "nyeri belum dipastikan"
            line("${symptom.date}: $pain, ${symptom.tags.joinToString()}, ${symptom.note}")
        }
        val tannerRecords = vault.tannerRecords.filter { it.deletedAt == null }
        // The Tanner heading and its disclaimer appear only when at least one active record
        // exists.
        if (tannerRecords.isNotEmpty()) {
            line("Perkiraan Tanner dari jawaban", true)
            tannerRecords.sortedBy { it.localDate }.forEach { record ->
                val breast = record.breastStage?.toString() ?: "belum tersedia"
                val pubicHair = record.pubicHairStage?.toString() ?: "belum tersedia"
                line("${record.localDate}: payudara $breast; rambut pubis $pubicHair")
            }
            line("Perkiraan Tanner bukan penilaian klinis; kedua area dinilai terpisah.")
        }
        line("Catatan: hari tanpa pemeriksaan tidak dianggap sebagai hari tanpa darah.")
        document.finishPage(page)
        // finishPage must run before writeTo. The document is closed only after its bytes are
        // copied into the stream.
        return ByteArrayOutputStream().use { stream -> document.writeTo(stream); document.close(); stream.toByteArray() }
    }
}
