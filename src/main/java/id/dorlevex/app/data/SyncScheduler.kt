package id.dorlevex.app.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import id.dorlevex.app.domain.SyncTrigger
import id.dorlevex.app.domain.SyncWorkPolicy
import java.util.concurrent.TimeUnit

/**
 * Enqueues sync passes as unique work named per ownerId, so each owner has
 * at most one sync work chain; a new request replaces the existing one.
 */
object SyncScheduler {

    /**
     * Schedules a sync pass for [ownerId] that runs once a network
     * connection is available. [trigger] is not used when scheduling.
     */
    fun enqueue(context: Context, ownerId: String, trigger: SyncTrigger) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // With exponential backoff starting at 30 seconds, WorkManager retries at about 30, 60 and
        // 120 seconds, and so on.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(ownerId)
            .build()
        // REPLACE cancels any queued or running pass for this owner before the new request runs.
        WorkManager.getInstance(context).enqueueUniqueWork(
            SyncWorkPolicy.uniqueWorkName(ownerId),
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** Cancels the unique sync work for [ownerId]. */
    fun cancel(context: Context, ownerId: String) {
        // Cancels by unique name only. Work found through the ownerId tag alone is untouched.
        WorkManager.getInstance(context)
            .cancelUniqueWork(SyncWorkPolicy.uniqueWorkName(ownerId))
    }
}
