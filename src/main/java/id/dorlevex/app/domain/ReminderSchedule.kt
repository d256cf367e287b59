/*
 * Computes the next reminder time strictly after now that falls on an allowed weekday.
 */
package id.dorlevex.app.domain

import java.time.LocalDateTime
import java.time.LocalTime

object ReminderSchedule {
    // days holds ISO day-of-week values (1 = Monday ... 7 = Sunday)
    fun nextDaily(now: LocalDateTime, time: LocalTime, days: Set<Int>): LocalDateTime? {
        // Offsets 0..7 reach the same weekday next week, so a slot already past today still
        // matches; an empty days set returns null.
        return (0..7).asSequence()
            .map { offset -> now.toLocalDate().plusDays(offset.toLong()).atTime(time) }
            .firstOrNull { scheduled -> scheduled.isAfter(now) && scheduled.dayOfWeek.value in days }
    }
}
