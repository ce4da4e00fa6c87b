/*
 * Runs the upload coordinator from WorkManager so queued uploads keep progressing in the
 * background, then decides the result from what the queue store still holds.
 */
package app.creator.luups.queue

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.creator.luups.LuupsApplication

/**
 * Background-survival shim. Holds no state; the worker just kicks one drain pass of the
 * coordinator and reports whether any active work remains in [QueueStore].
 */
class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val model = LuupsApplication.model(applicationContext)
        model.coordinator.kick()
        val remaining = model.queueStore.all().any { !it.isFinished && !it.isPermanentlyFailed }
        // Retry reschedules the worker under WorkManager backoff until every entry is finished or
        // permanently failed.
        return if (remaining) Result.retry() else Result.success()
    }
}
