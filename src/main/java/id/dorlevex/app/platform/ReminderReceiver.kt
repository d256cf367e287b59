/*
 * Reacts to the two reminder broadcast actions by posting one private notification. Tapping the
 * notification opens MainActivity on the checkin deep link. The receiver then calls
 * ReminderScheduler to book the next reminder. The notification text comes from a flag in shared
 * preferences.
 */
package id.dorlevex.app.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import id.dorlevex.app.MainActivity
import id.dorlevex.app.R

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action returns before rescheduling, so only these two actions
        // continue the reminder chain.
        if (intent?.action !in setOf("id.dorlevex.app.REMINDER", "id.dorlevex.app.PERIOD_REMINDER")) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel("private_reminders", "Pengingat privat", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Pengingat DorleVex tanpa rincian kesehatan di layar kunci"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        // The channel is registered on every broadcast, so it exists before the first notify.
        // Creating a channel that already exists does not duplicate it.
        manager.createNotificationChannel(channel)
        // Before API 33 no runtime permission exists for notifications. When the permission is
        // denied, nothing is posted, but rescheduling below still runs.
        val canPostNotifications = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (canPostNotifications) {
            // When the preference has never been written, the generic wording is used.
            val generic = context.getSharedPreferences("reminder_metadata", Context.MODE_PRIVATE).getBoolean("generic", true)
            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // reminder.
            val open = PendingIntent.getActivity(
                context,
                4201,
                Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse("dorlevex://app/checkin")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, "private_reminders")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("DorleVex")
                .setContentText(if (generic) "Ada pengingat dari DorleVex" else "Waktunya membuka DorleVex")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            // The fixed id 4301 makes a new reminder replace the previous one instead of stacking.
            NotificationManagerCompat.from(context).notify(4301, notification)
        }
        ReminderScheduler.schedule(context)
    }
}
