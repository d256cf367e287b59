/*
 * Runs one sync pass through the runner registered in SyncRuntime and maps its outcome to a
 * WorkManager result: done, retried for more work, or failed.
 */
package id.dorlevex.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With no registered runner the work fails without retry and names the reason in its
        // output data.
        val runner =
            SyncRuntime.runner
                ?: return Result.failure(
                    workDataOf(KEY_REASON to REASON_RUNNER_MISSING),
                )

        return runCatching { runner.runPass() }.fold(
            onSuccess = { outcome ->
                // A blocked pass ends the work instead of being retried.
                when {
                    outcome.blocked -> Result.success()
                    outcome.moreWork -> Result.retry()
                    else -> Result.success()
                }
            },
            onFailure = {
                if (runAttemptCount >= MAX_ATTEMPTS) {
                    // runAttemptCount starts at 0, so with MAX_ATTEMPTS 8 the ninth run that
                    // throws fails and the eight runs before it retry.
                    Result.failure()
                } else {
                    Result.retry()
                }
            },
        )
    }

    companion object {
        const val KEY_REASON = "reason"
        const val REASON_RUNNER_MISSING = "sync_runner_not_registered"
        private const val MAX_ATTEMPTS = 8
    }
}
