/*
 * Plain JVM tests, without Robolectric, of the domain rule objects: period sequence and correction
 * checks, cycle prediction, period end estimates, import analysis and daily reminder times.
 * PeriodRules refuses bad input by throwing IllegalArgumentException with an exact message.
 * ImportRules instead collects its messages in the report's problems list, so one analysis can
 * report several faults.
 */
package id.dorlevex.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A deleted period gets a fixed deletedAt value. Only whether it is set matters to the rules
     * tested here.
     */
    private fun period(start: String, end: String?, deleted: Boolean = false) =
        PeriodRecord(start = start, end = end, deletedAt = if (deleted) "2026-01-01T00:00:00Z" else null)

    @Test
    fun periodsMayNeitherOverlapNorStayOpenTwice() {
        // Accepted even though the list is not in date order, with one open period placed last
        // after the closed ones.
        PeriodRules.validateSequence(listOf(period("2026-01-10", "2026-01-14"), period("2026-01-01", "2026-01-05"), period("2026-02-01", null)))
        assertEquals("Catatan menstruasi bertumpuk.", assertThrows(IllegalArgumentException::class.java) {
            // The first period ends on the day the second starts, and one shared day already
            // counts as an overlap.
            PeriodRules.validateSequence(listOf(period("2026-01-01", "2026-01-10"), period("2026-01-10", "2026-01-12")))
        }.message)
        assertEquals("Catatan menstruasi bertumpuk.", assertThrows(IllegalArgumentException::class.java) {
            // An open period runs on with no end, so it overlaps any later period and gives the
            // overlap message.
            PeriodRules.validateSequence(listOf(period("2026-01-01", null), period("2026-02-01", "2026-02-03")))
        }.message)
        assertEquals("Hanya satu menstruasi aktif diizinkan.", assertThrows(IllegalArgumentException::class.java) {
            // Two open periods that would not otherwise be judged overlapping give the
            // single-active message instead.
            PeriodRules.validateSequence(listOf(period("2026-01-01", null), period("2026-02-01", null)))
        }.message)
        // A deleted record no longer takes part.
        PeriodRules.validateSequence(listOf(period("2026-01-01", "2026-01-10"), period("2026-01-05", "2026-01-06", deleted = true)))
    }

    @Test
    fun correctionKeepsCheckinsInsideThePeriod() {
        val checkin = BleedingCheckin(periodId = "p", date = "2026-01-03", flow = FlowLevel.LIGHT)
        val today = LocalDate.parse("2026-01-20")
        // The check-in on 2026-01-03 lies inside the corrected 2026-01-02 to 2026-01-05, so the
        // correction passes.
        PeriodRules.validateCorrection("p", LocalDate.parse("2026-01-02"), LocalDate.parse("2026-01-05"), listOf(checkin), today)
        assertEquals("Tanggal baru tidak boleh mengeluarkan pemeriksaan harian yang sudah tersimpan.", assertThrows(IllegalArgumentException::class.java) {
            // A start of 2026-01-04 would leave the 2026-01-03 check-in before the period.
            PeriodRules.validateCorrection("p", LocalDate.parse("2026-01-04"), null, listOf(checkin), today)
        }.message)
        // A start one day after today is refused even with no check-ins to protect.
        assertThrows(IllegalArgumentException::class.java) { PeriodRules.validateCorrection("p", LocalDate.parse("2026-01-21"), null, emptyList(), today) }
    }

    @Test
    fun predictionUsesHistoryFromFourStartsElseTheManualLength() {
        val starts = listOf("2026-04-01", "2026-01-01", "2026-01-29", "2026-03-02").map(LocalDate::parse)
        val fromHistory = CycleCalculator.predictNext(starts, null)!!
        // Intervals 28, 32, 30: average 30, spread 2.
        assertEquals(LocalDate.parse("2026-05-01"), fromHistory.next)
        // The window is the next start minus and plus the spread of 2 days.
        assertEquals(LocalDate.parse("2026-04-29") to LocalDate.parse("2026-05-03"), fromHistory.from to fromHistory.to)
        val firstThree = starts.sorted().take(3)
        // Three starts give only two intervals, and with no manual length there is no prediction.
        assertNull(CycleCalculator.predictNext(firstThree, null))
        // With a manual length of 28, the next start is the last of the three, 2026-03-02, plus 28
        // days.
        assertEquals(LocalDate.parse("2026-03-30"), CycleCalculator.predictNext(firstThree, 28)!!.next)
        // Adding a start four days after 2026-04-01 makes the history yield no prediction at all.
        assertNull(CycleCalculator.predictNext(starts + LocalDate.parse("2026-04-05"), null))
    }

    @Test
    fun endEstimateFallsBackFromHistoryToManualToGeneral() {
        val start = LocalDate.parse("2026-03-01")
        // Lengths 4, 6 and 5 average to 5, and the estimated end is the start plus 5 days.
        assertEquals("history" to LocalDate.parse("2026-03-06"), CycleCalculator.estimateEnd(start, listOf(4, 6, 5), null).let { it.basis to it.to })
        // The history of 4 and 30 does not give a history basis, so the manual 4 days is used and
        // the end is the start plus 4.
        assertEquals("manual" to LocalDate.parse("2026-03-05"), CycleCalculator.estimateEnd(start, listOf(4, 30), 4).let { it.basis to it.to })
        // With no history and no manual length, the general basis ends six days after the start.
        assertEquals("general" to LocalDate.parse("2026-03-07"), CycleCalculator.estimateEnd(start, emptyList(), null).let { it.basis to it.to })
    }

    @Test
    fun importAnalysisCountsAdditionsDuplicatesAndProblems() {
        val known = period("2026-01-01", "2026-01-05")
        val existing = VaultState(periods = listOf(known), symptoms = listOf(SymptomRecord(date = "2026-01-02")))
        val candidate = VaultState(
            periods = listOf(known, period("2026-02-01", "2026-02-04")),
            symptoms = listOf(SymptomRecord(date = "2026-01-02"), SymptomRecord(date = "2026-02-02")),
        )
        val report = ImportRules.analyze(existing, candidate)
        // One February period and one 2026-02-02 symptom are new. The known period and the
        // 2026-01-02 symptom are counted as two skipped duplicates.
        assertEquals(listOf(1, 1, 2), listOf(report.periodsToAdd, report.symptomsToAdd, report.duplicatesSkipped))
        assertTrue(report.canApply)

        val broken = ImportRules.analyze(existing, candidate.copy(symptoms = listOf(SymptomRecord(date = "2026-03-01"), SymptomRecord(date = "2026-03-01")),
            tannerRecords = listOf(TannerRecord(localDate = "2026-03-01", breastStage = 6))))
        // Problems are listed in this order: first the duplicate symptom date, then the Tanner
        // breast stage 6, which is outside 1–5.
        assertEquals(listOf("File memuat gejala ganda pada tanggal yang sama.", "Nilai Tanner payudara di luar rentang 1–5."), broken.problems)
        assertEquals(listOf("Versi data 2 belum didukung."), ImportRules.analyze(existing, VaultState(schemaVersion = 2)).problems)
        // New ids do not pass periods that overlap the kept ones, or a second open period.
        assertEquals(listOf("Catatan menstruasi bertumpuk."), ImportRules.analyze(existing, VaultState(periods = listOf(period("2026-01-04", "2026-01-06")))).problems)
        // The kept vault already has an open period, so a second open one in the file is reported.
        assertEquals(listOf("Hanya satu menstruasi aktif diizinkan."),
            ImportRules.analyze(existing.copy(periods = listOf(period("2026-03-01", null))), VaultState(periods = listOf(period("2026-04-01", null)))).problems)
    }

    @Test
    fun dailyReminderSkipsUnchosenDaysAndTimesAlreadyPassed() {
        // 2026-03-02 is a Monday.
        val mondayEvening = LocalDateTime.parse("2026-03-02T20:00")
        // Monday 20:00 is past 19:00, so with every day chosen the next reminder is Tuesday. Days
        // are numbered with 1 for Monday.
        assertEquals(LocalDateTime.parse("2026-03-03T19:00"), ReminderSchedule.nextDaily(mondayEvening, LocalTime.of(19, 0), (1..7).toSet()))
        // With only Monday chosen, the 19:00 slot that has passed moves to the following Monday.
        assertEquals(LocalDateTime.parse("2026-03-09T19:00"), ReminderSchedule.nextDaily(mondayEvening, LocalTime.of(19, 0), setOf(1)))
        // 21:00 is still ahead on a chosen day, so the reminder falls later the same evening.
        assertEquals(LocalDateTime.parse("2026-03-02T21:00"), ReminderSchedule.nextDaily(mondayEvening, LocalTime.of(21, 0), setOf(1)))
        // With no days chosen there is never a next reminder.
        assertNull(ReminderSchedule.nextDaily(mondayEvening, LocalTime.of(19, 0), emptySet()))
    }
}
