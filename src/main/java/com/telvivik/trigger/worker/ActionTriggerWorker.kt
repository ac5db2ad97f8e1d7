/*
 * Runs a power action for a stored device in the background. enqueue packs the device id, action
 * name and source into WorkManager input. doWork unpacks them, sends the command through
 * TriggerClient, records a TriggerLog and refreshes the widgets. If the send succeeds and the
 * device has a status URL, pollForTransition checks status until the expected state is confirmed
 * or the tries run out, saving the last status in AppSettings. Work is unique per device id, so
 * each device has at most one request queued or running.
 */
package com.telvivik.trigger.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.widget.ServerWidgetProvider
import kotlinx.coroutines.delay

class ActionTriggerWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // A missing id or action ends the work with failure(), which WorkManager does not retry. A
        // missing source falls back to "App".
        val deviceId = inputData.getString(KEY_DEVICE_ID) ?: return Result.failure()
        val actionName = inputData.getString(KEY_ACTION) ?: return Result.failure()
        val source = inputData.getString(KEY_SOURCE) ?: "App"

        // An action name that is no exact enum constant makes valueOf throw, and that also ends in
        // failure.
        val action = try {
            TriggerAction.valueOf(actionName)
        } catch (e: Exception) {
            return Result.failure()
        }

        val repository = DeviceRepository(SharedPrefsStorage(appContext))
        // The device is looked up when the work runs, so one deleted between enqueue and run ends
        // in failure.
        val device = repository.getDevices().find { it.id == deviceId } ?: return Result.failure()

        val actionLabel = when (action) {
            TriggerAction.POWER_ON -> "Power On"
            TriggerAction.REBOOT -> "Reboot"
            TriggerAction.POWER_OFF -> "Shutdown"
        }

        val client = TriggerClient()
        val historyRepo = TriggerHistoryRepository(appContext)
        val settings = AppSettings(appContext)

        // Fire the command synchronously
        val triggerResult = client.sendTriggerSync(device, action)

        val resultMessage = if (triggerResult.isSuccess) {
            when (action) {
                TriggerAction.POWER_ON -> "Power on signal sent successfully to ${device.name}"
                TriggerAction.REBOOT -> "Reboot signal sent to ${device.name}"
                TriggerAction.POWER_OFF -> "Shutdown signal sent to ${device.name}"
            }
        } else {
            // The error text is trimmed first. Text starting with "<" is treated as markup and
            // replaced by the code, so an HTML error page with status 502 becomes "HTTP 502". Any
            // other text is cut to its first 60 characters.
            val errorSnippet = triggerResult.message.trim()
            val cleanMessage = when {
                errorSnippet.startsWith("<") -> "HTTP ${triggerResult.statusCode}"
                else -> errorSnippet.take(60)
            }
            "Failed to send $actionLabel: $cleanMessage"
        }

        // Log history
        historyRepo.addLog(
            TriggerLog(
                deviceId = device.id,
                deviceName = device.name,
                node = device.node,
                action = action,
                isSuccess = triggerResult.isSuccess,
                statusCode = triggerResult.statusCode,
                message = resultMessage,
                source = source
            )
        )

        // Refresh widgets immediately
        ServerWidgetProvider.updateAllWidgets(appContext)

        // If successful and statusUrl is configured, track transition!
        if (triggerResult.isSuccess && device.statusUrl.isNotBlank()) {
            // Polling runs before success is returned, so the work stays active for the whole
            // poll. A failed send or a blank statusUrl skips polling.
            pollForTransition(device, action, client, settings)
        }

        // Success is also returned after a failed send, and that outcome is kept only in the log
        // entry.
        return Result.success()
    }

    /**
     * Waits 1.5 s, then makes up to 30 status checks with a 2 s pause after each, about 61.5 s of
     * waiting plus the time the checks take. It returns as soon as the target state is confirmed.
     * Running out of tries returns without storing any status.
     */
    private suspend fun pollForTransition(
        device: DeviceConfig,
        action: TriggerAction,
        triggerClient: TriggerClient,
        appSettings: AppSettings
    ) {
        val maxTries = 30 // Poll for 60 seconds total
        delay(1500) // Wait 1.5 seconds before starting to poll

        // Each counter holds consecutive reachable checks in the target state. Unreachable checks
        // are not judged and leave both counters unchanged.
        var attemptsOnline = 0
        var attemptsOffline = 0

        for (i in 0 until maxTries) {
            val status = triggerClient.checkStatusSync(device)

            if (status.isReachable) {
                when (action) {
                    TriggerAction.POWER_ON -> {
                        // Online is confirmed by two online checks in a row, or at once when
                        // statusText is exactly "ONLINE". For example, the sequence online,
                        // offline, online gives counts 1, 0, 1 and keeps polling.
                        if (status.isOnline) {
                            attemptsOnline++
                            if (attemptsOnline >= 2 || status.statusText == "ONLINE") {
                                // Transition to Online successfully!
                                appSettings.setLastStatus(device.id, true)
                                // Both notifications use the device id's hash code as their id, so
                                // the online and offline notices for one device share it.
                                NotificationHelper.sendNotification(
                                    appContext,
                                    device.id.hashCode(),
                                    "✅ Server Online",
                                    "${device.name} is now online and reachable.",
                                    true
                                )
                                ServerWidgetProvider.updateAllWidgets(appContext)
                                return
                            }
                        } else {
                            attemptsOnline = 0
                        }
                    }

                    // Reboot accepts an online status only from i = 3, the fourth check, about 7.5
                    // s of delays after polling starts.
                    TriggerAction.REBOOT -> {
                        // As a minimum, we wait a few seconds then check for online status.
                        if (i >= 3 && status.isOnline) {
                            appSettings.setLastStatus(device.id, true)
                            ServerWidgetProvider.updateAllWidgets(appContext)
                            return
                        }
                    }

                    TriggerAction.POWER_OFF -> {
                        // Offline needs two reachable checks in a row that report not online. A
                        // reachable online check resets the count to 0.
                        if (!status.isOnline) {
                            attemptsOffline++
                            if (attemptsOffline >= 2) {
                                // Transition to Offline successfully!
                                appSettings.setLastStatus(device.id, false)
                                NotificationHelper.sendNotification(
                                    appContext,
                                    device.id.hashCode(),
                                    "⚠️ Server Offline",
                                    "${device.name} has powered off or is offline.",
                                    false
                                )
                                ServerWidgetProvider.updateAllWidgets(appContext)
                                return
                            }
                        } else {
                            attemptsOffline = 0
                        }
                    }
                }
            }

            // The pause follows every check, unreachable ones included.
            delay(2000) // Poll every 2 seconds
        }
    }

    companion object {
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ACTION = "action"
        const val KEY_SOURCE = "source"

        /**
         * Creates the notification channel before the worker can notify. It then queues one-time
         * work that runs only once a network connection is available.
         */
        fun enqueue(context: Context, deviceId: String, action: TriggerAction, source: String = "App") {
            NotificationHelper.createNotificationChannel(context)
            
            val inputData = Data.Builder()
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_ACTION, action.name)
                .putString(KEY_SOURCE, source)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(ActionTriggerWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()

            // The unique name is per device and uses REPLACE, so enqueueing again for the same
            // device cancels its pending or running request and keeps only the new one. Different
            // devices run independently.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "action_trigger_$deviceId",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }
    }
}
