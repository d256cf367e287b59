/*
 * Throws IllegalArgumentException on the first broken rule: a corrected range must not pass today
 * or exclude its own check-ins, and records not soft-deleted must not overlap.
 */
package id.dorlevex.app.domain

import java.time.LocalDate

object PeriodRules {
    fun validateCorrection(periodId: String, start: LocalDate, end: LocalDate?, checkins: List<BleedingCheckin>, today: LocalDate) {
        require(!start.isAfter(today)) { "Tanggal mulai tidak boleh di masa depan." }
        if (end != null) require(!end.isBefore(start) && !end.isAfter(today)) { "Tanggal selesai harus berada dari tanggal mulai sampai hari ini." }
        // Only this period's check-ins count; with an open end, only dates before start fail.
        require(checkins.none { it.periodId == periodId && (LocalDate.parse(it.date).isBefore(start) || end?.let { selectedEnd -> LocalDate.parse(it.date).isAfter(selectedEnd) } == true) }) {
            "Tanggal baru tidak boleh mengeluarkan pemeriksaan harian yang sudah tersimpan."
        }
    }

    fun validateSequence(periods: List<PeriodRecord>) {
        val visible = periods.filter { it.deletedAt == null }
        require(visible.count { it.end == null } <= 1) { "Hanya satu menstruasi aktif diizinkan." }
        visible.forEach { record -> record.endDate()?.let { require(!it.isBefore(record.startDate())) { "Tanggal selesai tidak boleh sebelum tanggal mulai." } } }
        // Sorting yyyy-MM-dd strings matches date order; each earlier record needs an end strictly
        // before the next start, so sharing a day fails.
        visible.sortedBy { it.start }.zipWithNext().forEach { (current, next) ->
            val currentEnd = current.endDate()
            require(currentEnd != null && currentEnd.isBefore(next.startDate())) { "Catatan menstruasi bertumpuk." }
        }
    }
}
