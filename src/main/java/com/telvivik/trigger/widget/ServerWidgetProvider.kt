/*
 * Drives a home-screen widget that shows whether the first saved device is reachable and offers
 * power on, reboot and shutdown buttons. renderWidget builds the whole RemoteViews and wires every
 * button to a PendingIntent that broadcasts back to this provider. onUpdate draws each widget
 * first with no status. It then queues a status check on the shared single-thread executor and
 * posts a second draw to the main thread. onReceive turns trigger taps into an auth screen or a
 * queued worker job, and turns refresh taps into a new check and redraw. Every status check stores
 * the device's online flag in AppSettings.
 */
package com.telvivik.trigger.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.RemoteViews
import android.widget.Toast
import com.telvivik.trigger.MainActivity
import com.telvivik.trigger.R
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.worker.ActionTriggerWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * One provider serves every placed instance of the widget, and every instance always shows the
 * same device.
 */
class ServerWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * These custom actions reach onReceive only through the PendingIntents built in
         * renderWidget and createTriggerPendingIntent.
         */
        const val ACTION_TRIGGER = "com.telvivik.trigger.widget.ACTION_TRIGGER"
        const val ACTION_REFRESH = "com.telvivik.trigger.widget.ACTION_REFRESH"
        const val ACTION_CYCLE_DEVICE = "com.telvivik.trigger.widget.ACTION_CYCLE_DEVICE"
        const val EXTRA_DEVICE_ID = "extra_device_id"
        /**
         * Holds the TriggerAction constant's name as a String, which onReceive turns back into the
         * enum with valueOf.
         */
        const val EXTRA_ACTION = "extra_action"

        /**
         * Lives in the companion, so all provider instances share it. Blocking status checks run
         * here one at a time, in the order they were queued, off the main thread.
         */
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * Brings results from the executor back to the main looper before widgets are redrawn or
         * toasts are shown.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Call this to immediately push updated config or status to ALL placed widgets.
         */
        fun updateAllWidgets(context: Context) {
            // Sends the standard update broadcast with the current widget ids, so super.onReceive
            // passes it to onUpdate and every widget is fully redrawn.
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, ServerWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // Sends no broadcast when no widget is placed.
            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                val intent = Intent(context, ServerWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                }
                context.sendBroadcast(intent)
            }
        }

        /**
         * Update text status immediately (e.g. while sending signals).
         */
        fun updateStatus(context: Context, statusText: String, footerText: String? = null) {
            // Any failure is only printed, so a caller on any path never sees an exception from
            // this helper.
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, ServerWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    for (appWidgetId in appWidgetIds) {
                        // This RemoteViews holds only the fields changed below.
                        // partiallyUpdateAppWidget merges them into the views already shown, so
                        // the click handlers set by renderWidget stay in place.
                        val views = RemoteViews(context.packageName, R.layout.widget_server_control)
                        views.setTextViewText(R.id.widget_status_text, statusText)

                        // Only these two exact strings switch the dot and chip to the checking
                        // look. Any other text changes the words but keeps the previous color.
                        if (statusText == "SENDING..." || statusText == "CHECKING...") {
                            views.setTextColor(R.id.widget_status_text, 0xFFF59E0B.toInt()) // Amber / Orange
                            views.setImageViewResource(R.id.widget_status_dot, R.drawable.widget_dot_gray)
                            views.setInt(R.id.widget_status_chip, "setBackgroundResource", R.drawable.widget_chip_checking)
                        }

                        // A null footer leaves the footer text already on the widget unchanged.
                        if (footerText != null) {
                            views.setTextViewText(R.id.widget_footer_text, footerText)
                        }
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called for a system update and for updateAllWidgets. The synchronous first pass means a
     * widget shows names and buttons before any network result arrives.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // Devices are read once and shared by all ids in this call.
            val deviceRepository = DeviceRepository(SharedPrefsStorage(context))
            val devices = deviceRepository.getDevices()

            for (appWidgetId in appWidgetIds) {
                // Always the first saved device, or null when none exist, which makes renderWidget
                // draw the "No Device" layout.
                val targetDevice = devices.firstOrNull()

                // First pass: render UI with current device info and no status yet
                renderWidget(context, appWidgetManager, appWidgetId, targetDevice, null)

                // Second pass: perform background status check if device exists; a device without
                // a status URL gets the client's NO STATUS URL result, as a refresh does
                if (targetDevice != null) {
                    // Each widget id queues its own check, so three placed widgets mean three
                    // checks run one after another on the single thread.
                    executor.execute {
                        try {
                            val client = TriggerClient()
                            // Blocks the executor thread until the check returns.
                            val status = client.checkStatusSync(targetDevice)

                            // Cache status
                            val appSet = AppSettings(context)
                            // Stores the online flag under the device id, so each later check
                            // overwrites the earlier one.
                            appSet.setLastStatus(targetDevice.id, status.isOnline)

                            // Redraws with the result and the default footer, replacing the
                            // CHECKING state from the first pass.
                            mainHandler.post {
                                try {
                                    renderWidget(context, appWidgetManager, appWidgetId, targetDevice, status)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            // If the check throws, nothing is redrawn and the widget keeps showing
                            // CHECKING.
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super handles the standard widget broadcasts, including the one from updateAllWidgets,
        // before the custom actions are matched.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_TRIGGER -> {
                // A missing extra ends handling silently, with no feedback.
                val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) ?: return
                val actionName = intent.getStringExtra(EXTRA_ACTION) ?: return
                val action = try {
                    // valueOf throws for a name that matches no constant. The catch then drops the
                    // tap.
                    TriggerAction.valueOf(actionName)
                } catch (e: Exception) {
                    return
                }

                val appSettings = AppSettings(context)
                // Both settings must be on to route through WidgetAuthActivity. It receives the
                // same two extras, and this method does nothing more in that case.
                if (appSettings.isWidgetBiometricEnabled && appSettings.isBiometricEnabled) {
                    // Display discrete Auth Activity
                    val authIntent = Intent(context, WidgetAuthActivity::class.java).apply {
                        // NEW_TASK is needed because a BroadcastReceiver context has no task to
                        // start an activity in.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                        putExtra(EXTRA_DEVICE_ID, deviceId)
                        putExtra(EXTRA_ACTION, actionName)
                    }
                    context.startActivity(authIntent)
                } else {
                    // Direct Trigger dispatch
                    val deviceRepo = DeviceRepository(SharedPrefsStorage(context))
                    // The lookup only supplies the display name. If the id is no longer saved,
                    // "Server" is shown, but the worker is still queued with that id.
                    val device = deviceRepo.getDevices().find { it.id == deviceId }
                    val deviceName = device?.name ?: "Server"
                    // This when is used as an expression, so it must cover every TriggerAction
                    // constant. Adding a constant stops this from compiling until a title is
                    // given.
                    val actionTitle = when (action) {
                        TriggerAction.POWER_ON -> "Power On"
                        TriggerAction.REBOOT -> "Reboot"
                        TriggerAction.POWER_OFF -> "Shutdown"
                    }
                    
                    // Device vibration feedback
                    vibrate(context)
                    
                    // Toast
                    Toast.makeText(context, "⚡ Sending $actionTitle signal to $deviceName...", Toast.LENGTH_SHORT).show()
                    
                    // Visually highlight verify state on all widgets
                    updateStatus(context, "SENDING...", "⚡ Dispatched $actionTitle • Verifying...")
                    
                    // Dispatch
                    ActionTriggerWorker.enqueue(context, deviceId, action, "Widget")
                }
            }
            // Marks all widgets as checking and gives haptic feedback first, then runs the network
            // check on the executor.
            ACTION_REFRESH -> {
                updateStatus(context, "CHECKING...", "🔄 Refreshing server status...")
                Toast.makeText(context, "Checking server status...", Toast.LENGTH_SHORT).show()
                vibrate(context)

                executor.execute {
                    val deviceRepo = DeviceRepository(SharedPrefsStorage(context))
                    // Picks the first device, as onUpdate does. With no device nothing further
                    // happens, so the CHECKING text set above remains.
                    val device = deviceRepo.getDevices().firstOrNull()
                    if (device != null) {
                        val client = TriggerClient()
                        // Blocks the executor thread until the check returns.
                        val status = client.checkStatusSync(device)

                        val appSet = AppSettings(context)
                        // Stores the online flag under the device id, as onUpdate does.
                        appSet.setLastStatus(device.id, status.isOnline)

                        // The time is taken when the check finishes, for example "14:05", and is
                        // placed in the footer.
                        val nowStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                        // Unlike the default footer in renderWidget, the offline text here also
                        // carries the check time.
                        val footerResult = if (status.isOnline) {
                            if (!status.uptime.isNullOrBlank()) {
                                "🟢 Up: ${status.uptime} • Checked $nowStr"
                            } else {
                                "🟢 Online • Checked $nowStr"
                            }
                        } else {
                            "🛑 Server is offline • Checked $nowStr"
                        }

                        mainHandler.post {
                            val appWidgetManager = AppWidgetManager.getInstance(context)
                            val componentName = ComponentName(context, ServerWidgetProvider::class.java)
                            // The ids are read again when the post runs, so a widget placed during
                            // the check is also redrawn.
                            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

                            for (appWidgetId in appWidgetIds) {
                                // Every widget gets the same device, status and footer, so all
                                // instances match after a refresh.
                                renderWidget(context, appWidgetManager, appWidgetId, device, status, footerResult)
                            }

                            // The toast repeats the result with the device name, for example "🛑
                            // NAS is offline".
                            val statusMsg = if (status.isOnline) "🟢 ${device.name} is online" else "🛑 ${device.name} is offline"
                            Toast.makeText(context, statusMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole widget with updateAppWidget. The device decides the layout branch, the
     * status decides the chip colors, and footerOverride, when given, wins over the computed
     * footer.
     */
    private fun renderWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        device: DeviceConfig?,
        status: NodeStatus?,
        footerOverride: String? = null
    ) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_server_control)

            // With no device, only the app icon is wired to open MainActivity. The early return
            // skips every button setup below.
            if (device == null) {
                views.setTextViewText(R.id.widget_device_name, "No Device")
                views.setTextViewText(R.id.widget_node_name, "Configure in app")
                views.setTextViewText(R.id.widget_status_text, "OFFLINE")
                views.setTextColor(R.id.widget_status_text, 0xFFEF4444.toInt())
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.widget_dot_red)
                views.setInt(R.id.widget_status_chip, "setBackgroundResource", R.drawable.widget_chip_offline)
                views.setTextViewText(R.id.widget_footer_text, "Tap icon to open app & add server")

                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // Request code 0 here does not collide with the main path, whose open-app code is
                // appWidgetId * 10.
                val openAppPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_app_icon_badge, openAppPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
                return
            }

            // Update Names
            views.setTextViewText(R.id.widget_device_name, device.name)
            // Shows the node next to a fixed label, for example "node1 • Server Control".
            views.setTextViewText(R.id.widget_node_name, "${device.node} • Server Control")

            // Timestamp
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            // Set UI Status States
            if (status == null) {
                // A null status means the first pass of onUpdate, before any check result exists.
                views.setTextViewText(R.id.widget_status_text, "CHECKING")
                views.setTextColor(R.id.widget_status_text, 0xFF9CA3AF.toInt())
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.widget_dot_gray)
                views.setInt(R.id.widget_status_chip, "setBackgroundResource", R.drawable.widget_chip_checking)
            } else if (status.isOnline) {
                views.setTextViewText(R.id.widget_status_text, "ONLINE")
                views.setTextColor(R.id.widget_status_text, 0xFF22C55E.toInt())
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.widget_dot_green)
                views.setInt(R.id.widget_status_chip, "setBackgroundResource", R.drawable.widget_chip_online)
            } else {
                views.setTextViewText(R.id.widget_status_text, "OFFLINE")
                views.setTextColor(R.id.widget_status_text, 0xFFEF4444.toInt())
                views.setImageViewResource(R.id.widget_status_dot, R.drawable.widget_dot_red)
                views.setInt(R.id.widget_status_chip, "setBackgroundResource", R.drawable.widget_chip_offline)
            }

            // Default footer text if none override
            val defaultFooter = if (status == null) {
                "Checking server status..."
            } else if (status.isOnline) {
                // Uptime appears only when the check returned a non-blank value, otherwise a plain
                // "Online" line is shown.
                if (!status.uptime.isNullOrBlank()) {
                    "🟢 Up: ${status.uptime} • Checked $timeStr"
                } else {
                    "🟢 Online • Checked $timeStr"
                }
            } else {
                "🛑 Offline • Tap Refresh to check"
            }
            // The override comes from the refresh path. Otherwise the default footer picked above
            // is used.
            views.setTextViewText(R.id.widget_footer_text, footerOverride ?: defaultFooter)

            // Setup Refresh / Info Buttons Click Broadcast
            val refreshIntent = Intent(context, ServerWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            // Each widget gets its own block of ten request codes. Widget 7 uses 70 to open the
            // app, 71 to refresh, and 72, 73 and 74 for power on, reboot and power off.
            // PendingIntent matching ignores extras, so with FLAG_UPDATE_CURRENT a shared code
            // would let one button's extras overwrite another's.
            val requestBase = appWidgetId * 10
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                requestBase + 1,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The refresh button, the header info area and the footer all send the same refresh
            // broadcast.
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_header_info, refreshPendingIntent)
            views.setOnClickPendingIntent(R.id.widget_footer_text, refreshPendingIntent)

            // Set Header Icon Click to open Main app
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The widget's base code keeps this PendingIntent separate from those of other
            // widgets.
            val openAppPendingIntent = PendingIntent.getActivity(
                context,
                requestBase,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_app_icon_badge, openAppPendingIntent)

            // Setup Button Click Broadcasts
            // Power On button
            val powerOnPendingIntent = createTriggerPendingIntent(context, requestBase + 2, device.id, TriggerAction.POWER_ON)
            // Each button gets its own request code, so its action extra is never replaced by
            // another button's.
            views.setOnClickPendingIntent(R.id.widget_btn_power_on, powerOnPendingIntent)

            // Reboot button
            val rebootPendingIntent = createTriggerPendingIntent(context, requestBase + 3, device.id, TriggerAction.REBOOT)
            views.setOnClickPendingIntent(R.id.widget_btn_reboot, rebootPendingIntent)

            // Power Off button
            val powerOffPendingIntent = createTriggerPendingIntent(context, requestBase + 4, device.id, TriggerAction.POWER_OFF)
            views.setOnClickPendingIntent(R.id.widget_btn_power_off, powerOffPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the broadcast that onReceive reads under ACTION_TRIGGER. FLAG_IMMUTABLE stops the
     * launcher from changing the device id or action extras.
     */
    private fun createTriggerPendingIntent(
        context: Context,
        requestCode: Int,
        deviceId: String,
        action: TriggerAction
    ): PendingIntent {
        val intent = Intent(context, ServerWidgetProvider::class.java).apply {
            this.action = ACTION_TRIGGER
            this.putExtra(EXTRA_DEVICE_ID, deviceId)
            // Stores the enum name, which onReceive turns back into the constant with valueOf.
            this.putExtra(EXTRA_ACTION, action.name)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Gives a 40 ms buzz. From API 31 it goes through VibratorManager's default vibrator, and
     * below that through the old Vibrator service. The safe casts and the empty catch mean a
     * missing vibrator or a failed call only drops the feedback.
     */
    private fun vibrate(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(40)
            }
        } catch (_: Exception) {}
    }
}
