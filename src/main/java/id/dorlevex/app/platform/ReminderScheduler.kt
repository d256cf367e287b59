/*
 * Keeps two alarms for ReminderReceiver, a repeating daily reminder and a single period reminder,
 * and stores their settings in the reminder_metadata preferences. The configure methods write
 * settings and then call schedule or schedulePeriod, which read those preferences back and arm the
 * alarm. schedule re-arms the period alarm before anything else, so one call restores both. The
 * two alarms differ by request code and action. They share one timezone key, so whichever
 * configure call ran last sets the zone for both.
 */
package id.dorlevex.app.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import id.dorlevex.app.domain.ReminderSchedule
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object ReminderScheduler {
    const val PREFS = "reminder_metadata"
    private const val REQUEST = 4101

    fun configure(context: Context, enabled: Boolean, time: LocalTime, timezone: String, genericMessage: Boolean = true, days: Set<Int> = (1..7).toSet()) {
        // Days outside 1..7 are dropped and the rest are sorted, so {8, 3, 1} is stored as "1,3".
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putString("time", time.toString())
            .putString("timezone", timezone)
            .putBoolean("generic", genericMessage)
            .putString("days", days.filter { it in 1..7 }.sorted().joinToString(","))
            .apply()
        // apply updates the in-memory preferences at once, so the scheduling call below already
        // reads the new values.
        if (enabled) schedule(context) else cancel(context)
    }

    fun schedule(context: Context) {
        // The period alarm is refreshed even when the daily reminder is turned off.
        schedulePeriod(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", false)) return
        val time = runCatching { LocalTime.parse(prefs.getString("time", "19:00")) }.getOrDefault(LocalTime.of(19, 0))
        val zone = runCatching { ZoneId.of(prefs.getString("timezone", "Asia/Jakarta")) }.getOrDefault(ZoneId.of("Asia/Jakarta"))
        val now = LocalDateTime.now(zone)
        val days = prefs.getString("days", "1,2,3,4,5,6,7")!!.split(",").mapNotNull { it.toIntOrNull() }.toSet()
        val triggerLocal = ReminderSchedule.nextDaily(now, time, days) ?: return
        val trigger = triggerLocal.atZone(zone).toInstant().toEpochMilli()
        val intent = Intent(context, ReminderReceiver::class.java).setAction("id.dorlevex.app.REMINDER")
        // With the same request code, action and FLAG_UPDATE_CURRENT, AlarmManager replaces any
        // earlier daily alarm instead of adding a second one.
        val pending = PendingIntent.getBroadcast(context, REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        context.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending)
    }

    fun cancel(context: Context) {
        val intent = Intent(context, ReminderReceiver::class.java).setAction("id.dorlevex.app.REMINDER")
        // FLAG_NO_CREATE returns null when no matching daily intent exists, and then there is
        // nothing to cancel.
        val pending = PendingIntent.getBroadcast(context, REQUEST, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        pending?.let { context.getSystemService(AlarmManager::class.java).cancel(it) }
    }

    fun configurePeriod(context: Context, enabled: Boolean, time: LocalTime, timezone: String, offset: Int, prediction: LocalDate?) {
        // The offset is clamped to 1..3 days, so 5 is stored as 3 and 0 is stored as 1.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("period_enabled", enabled).putString("period_time", time.toString())
            .putString("timezone", timezone).putInt("period_offset", offset.coerceIn(1, 3))
            .putString("period_prediction", prediction?.toString()).apply()
        schedulePeriod(context)
    }
    fun refreshPrediction(context: Context, prediction: LocalDate?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("period_prediction", prediction?.toString()).apply()
        schedulePeriod(context)
    }
    private fun schedulePeriod(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val intent = Intent(context, ReminderReceiver::class.java).setAction("id.dorlevex.app.PERIOD_REMINDER")
        val pending = PendingIntent.getBroadcast(context, REQUEST + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarms = context.getSystemService(AlarmManager::class.java)
        // Any earlier period alarm is dropped before deciding whether to set a new one.
        alarms.cancel(pending)
        if (!prefs.getBoolean("period_enabled", false)) return
        val prediction = runCatching { LocalDate.parse(prefs.getString("period_prediction", null)) }.getOrNull() ?: return
        val zone = runCatching { ZoneId.of(prefs.getString("timezone", "Asia/Jakarta")) }.getOrDefault(ZoneId.systemDefault())
        val time = runCatching { LocalTime.parse(prefs.getString("period_time", "19:00")) }.getOrDefault(LocalTime.of(19, 0))
        // Example: prediction day D, offset 2 and time 19:00 give an alarm at 19:00 two days
        // before D, in the stored zone.
        val trigger = prediction.minusDays(prefs.getInt("period_offset", 2).toLong()).atTime(time).atZone(zone)
        // If the trigger is already in the past, the period alarm stays cancelled rather than
        // firing at once.
        if (trigger.toInstant().isAfter(Instant.now())) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.toInstant().toEpochMilli(), pending)
        }
    }
}
