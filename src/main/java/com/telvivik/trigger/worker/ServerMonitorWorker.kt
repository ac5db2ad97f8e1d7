/*
 * Polls each saved device's status URL in the background, posts a notification when a device flips
 * between online and offline, then runs the same update-version check as AppUpdateWorker. The last
 * known online state per device id is kept in AppSettings and is the only memory between runs. A
 * change is reported only after a second check agrees with the first. The companion enqueues the
 * periodic and one-time forms of this work, each needing a network connection, and cancel stops
 * both.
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
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.update.UpdateCheckResult
import com.telvivik.trigger.update.UpdateManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

class ServerMonitorWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Returns success on every path, so WorkManager never retries a run; skipped devices are
     * checked again on the next run.
     */
    override suspend fun doWork(): Result {
        val settings = AppSettings(appContext)
        // Turning monitoring off does not cancel the scheduled work; each run just exits here.
        if (!settings.isBackgroundMonitoringEnabled) {
            return Result.success()
        }

        val repository = DeviceRepository(SharedPrefsStorage(appContext))
        val devices = repository.getDevices()

        if (devices.isEmpty()) {
            return Result.success()
        }

        val client = TriggerClient()

        for (device in devices) {
            // Devices without a status URL are never polled and never get a stored state.
            if (device.statusUrl.isBlank()) continue

            val status = client.checkStatusSync(device)

            // An unreachable result is neither stored nor reported, so a network failure is never
            // recorded as the server going offline.
            if (!status.isReachable) {
                continue
            }

            val lastStatus = settings.getLastStatus(device.id)
            // A null last state means this device is seen for the first time; its state is stored
            // below without a notification.
            if (lastStatus != null && lastStatus != status.isOnline) {
                // Re-check after a short pause to confirm the change before notifying
                delay(2000L)
                // The confirming check must be reachable and agree with the first. Otherwise the
                // device is skipped without saving, so the old state stays and the next run weighs
                // the change afresh; e.g. stored online, first check offline, second online:
                // nothing is saved or sent.
                val verifyStatus = client.checkStatusSync(device)
                if (!verifyStatus.isReachable) {
                    continue
                }
                if (verifyStatus.isOnline != status.isOnline) {
                    continue
                }
            }

            settings.setLastStatus(device.id, status.isOnline)

            // Tests against the state read before saving; e.g. stored true and confirmed false
            // posts Server Offline with the failure colour.
            if (lastStatus != null && lastStatus != status.isOnline) {
                // Keying by the hash of the device id keeps one notification per device, with a
                // newer change replacing the older one; the send result is not checked here.
                NotificationHelper.sendNotification(
                    context = appContext,
                    id = device.id.hashCode(),
                    title = if (status.isOnline) "✅ Server Online" else "⚠️ Server Offline",
                    message = if (status.isOnline) {
                        "${device.name} is now online and reachable."
                    } else {
                        "${device.name} has powered off or is offline."
                    },
                    isSuccess = status.isOnline
                )
            }
        }

        // Only the update check is wrapped in a try; as in AppUpdateWorker, it saves the notified
        // version only after a successful post.
        try {
            val updateManager = UpdateManager(appContext)
            val result = updateManager.checkForUpdateSync(appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName)
            if (result is UpdateCheckResult.UpdateAvailable) {
                val newVersion = result.info.versionName
                if (settings.lastNotifiedUpdateVersion != newVersion) {
                    val sent = NotificationHelper.sendUpdateAvailableNotification(
                        appContext,
                        newVersion,
                        result.info.title
                    )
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
        const val WORK_NAME = "server_status_periodic_monitor"
        const val ONE_TIME_WORK_NAME = "server_status_one_time_check"

        fun schedule(context: Context, repeatIntervalMinutes: Long = 15L) {
            NotificationHelper.createNotificationChannel(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val periodicRequest = PeriodicWorkRequestBuilder<ServerMonitorWorker>(
                repeatIntervalMinutes,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicRequest
            )
        }

        fun runOnce(context: Context) {
            NotificationHelper.createNotificationChannel(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val oneTimeRequest = OneTimeWorkRequestBuilder<ServerMonitorWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                oneTimeRequest
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            // Stops both unique names, so a pending one-time check is dropped along with the
            // periodic job.
            WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_WORK_NAME)
        }

        /**
         * Delegates to NotificationHelper, so it sets up the same single channel used by every
         * notification in this package.
         */
        fun createNotificationChannel(context: Context) {
            NotificationHelper.createNotificationChannel(context)
        }
    }
}
