/*
 * Checks in the background for a newer app release and posts at most one alert per release
 * version. The companion enqueues doWork either as a periodic job or as a single replaceable run,
 * both gated on a network connection, and creates the notification channel first. The last
 * notified version, read and written through AppSettings, is the only state carried between runs.
 */
package com.telvivik.trigger.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.update.UpdateCheckResult
import com.telvivik.trigger.update.UpdateManager
import java.util.concurrent.TimeUnit

class AppUpdateWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Reports success on every path, even when the check throws, so WorkManager never retries a
     * run and the next periodic run simply tries again.
     */
    override suspend fun doWork(): Result {
        val settings = AppSettings(appContext)
        
        try {
            val updateManager = UpdateManager(appContext)
            val result = updateManager.checkForUpdateSync(appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName)
            
            if (result is UpdateCheckResult.UpdateAvailable) {
                val newVersion = result.info.versionName
                // Skipping a version that was already announced keeps each periodic run from
                // re-alerting; e.g. stored 1.4.0 and found 1.4.0 posts nothing.
                if (settings.lastNotifiedUpdateVersion != newVersion) {
                    val sent = NotificationHelper.sendUpdateAvailableNotification(
                        appContext,
                        newVersion,
                        result.info.title
                    )
                    // The version is saved only when the post succeeded, so an alert blocked by
                    // missing permission is attempted again on the next run.
                    if (sent) {
                        settings.lastNotifiedUpdateVersion = newVersion
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore unexpected exceptions during background checks
        }

        return Result.success()
    }

    companion object {
        const val WORK_NAME = "app_update_periodic_check"
        const val ONE_TIME_WORK_NAME = "app_update_one_time_check"

        fun schedule(context: Context, repeatIntervalMinutes: Long = 15L) {
            NotificationHelper.createNotificationChannel(context)
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val periodicRequest = PeriodicWorkRequestBuilder<AppUpdateWorker>(
                repeatIntervalMinutes,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // UPDATE keeps a single periodic job under WORK_NAME and applies a new interval to it
            // instead of adding a second job; WorkManager raises intervals below its 15-minute
            // minimum to that minimum.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
            )
        }

        /**
         * Cancels only the periodic job; a check already enqueued by runOnce under
         * ONE_TIME_WORK_NAME still runs.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
        
        fun runOnce(context: Context) {
            NotificationHelper.createNotificationChannel(context)
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val oneTimeRequest = OneTimeWorkRequestBuilder<AppUpdateWorker>()
                .setConstraints(constraints)
                .build()

            // REPLACE drops any pending or running one-time check, so repeated calls leave only
            // the newest request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                oneTimeRequest
            )
        }
    }
}
