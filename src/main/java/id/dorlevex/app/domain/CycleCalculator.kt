/*
 * Computes date arithmetic for cycle tracking: it predicts the next start from past starts or a
 * manual length, estimates a window for the period's end, and counts a period's days inside a
 * calendar month.
 */
package id.dorlevex.app.domain

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

object CycleCalculator {
    /**
     * Counts both ends, so the same date gives 1.
     */
    fun inclusiveDays(start: LocalDate, end: LocalDate): Int = (ChronoUnit.DAYS.between(start, end) + 1).toInt()
    /**
     * Counts only the gap, so January 1 to January 29 gives 28.
     */
    fun intervalDays(previousStart: LocalDate, nextStart: LocalDate): Int = ChronoUnit.DAYS.between(previousStart, nextStart).toInt()
    fun predictNext(actualStarts: List<LocalDate>, manualCycleLength: Int?): Prediction? {
        // Duplicates are removed and starts sorted so every interval is positive.
        val starts = actualStarts.distinct().sorted()
        if (starts.isEmpty()) return null
        // Four distinct starts yield at least three intervals; with fewer, only the manual length
        // is used.
        if (starts.size >= 4) {
            val intervals = starts.zipWithNext(::intervalDays)
            // Any implausible interval makes the history unusable for prediction.
            if (intervals.any { it !in 15..90 }) return null
            val average = (intervals.sum().toDouble() / intervals.size).roundToInt()
            val variance = intervals.sumOf { (it - average) * (it - average) }
            // The spread is the rounded standard deviation, at least one day: intervals 28, 30, 29
            // average 29, variance 2, and sqrt(2/3) rounds to 1.
            val spread = max(1.0, sqrt(variance.toDouble() / intervals.size).roundToInt().toDouble()).toInt()
            val predicted = starts.last().plusDays(average.toLong())
            return Prediction(predicted, predicted.minusDays(spread.toLong()), predicted.plusDays(spread.toLong()), "history", intervals.size, average)
        }
        // A null length or one outside 15..90 gives no prediction; the window is fixed at three
        // days either side.
        val manual = manualCycleLength?.takeIf { it in 15..90 } ?: return null
        val predicted = starts.last().plusDays(manual.toLong())
        return Prediction(predicted, predicted.minusDays(3), predicted.plusDays(3), "manual", 0, manual)
    }
    fun estimateEnd(activeStart: LocalDate, completedDurations: List<Int>, manualPeriodLength: Int?): EndEstimate {
        val history = completedDurations.filter { it in 1..14 }.takeLast(6)
        // basis: 0 = history, 1 = manual, 2 = general fallback
        val (minDuration, maxDuration, basis, samples) = when {
            history.size >= 3 -> listOf(history.min(), history.max(), 0, history.size)
            // A manual length of 5 gives 4..6 days; a length of 1 gives 1..2.
            manualPeriodLength in 1..14 -> listOf(max(1, manualPeriodLength!! - 1), manualPeriodLength + 1, 1, 0)
            else -> listOf(2, 7, 2, 0)
        }
        // The start day counts as day one, so the general 2..7 from June 1 spans June 2 to June 7.
        val min = activeStart.plusDays((minDuration - 1).toLong())
        val max = activeStart.plusDays((maxDuration - 1).toLong())
        return EndEstimate(min, max, listOf("history", "manual", "general")[basis], samples)
    }
    fun monthIntersectionDays(start: LocalDate, end: LocalDate, month: YearMonth): Int {
        val monthStart = month.atDay(1); val monthEnd = month.atEndOfMonth()
        // The range is clamped to the month, and a disjoint range gives 0.
        val from = if (start.isAfter(monthStart)) start else monthStart
        val to = if (end.isBefore(monthEnd)) end else monthEnd
        return if (to.isBefore(from)) 0 else inclusiveDays(from, to)
    }
}
