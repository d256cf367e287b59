/*
 * Re-arms both reminder alarms after a boot, an app update, or a clock or timezone change, and
 * ignores every other broadcast.
 */
package id.dorlevex.app.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val allowed = setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED)
        if (intent?.action in allowed) ReminderScheduler.schedule(context)
    }
}
