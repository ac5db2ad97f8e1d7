/*
 * Hosts the MainScreen Compose UI and turns NFC tag taps and home-screen widget taps into queued
 * device actions. onCreate installs a process-wide crash logger, builds the repositories, seeds
 * and patches device records, and sets up notifications and the monitoring workers. It then
 * handles the launching intent and draws MainScreen. Later intents arrive through onNewIntent and
 * take the same handleIntent path, which either writes a pending payload to a tag or runs the
 * action named by a tag or widget, each through executeExternalTrigger with optional biometric
 * confirmation. Compose state fields carry the notification grant and NFC-write progress between
 * these callbacks and the UI.
 */
package com.telvivik.trigger

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.nfc.NfcHelper
import com.telvivik.trigger.nfc.NfcTriggerPayload
import com.telvivik.trigger.security.BiometricHelper
import com.telvivik.trigger.ui.screens.MainScreen
import com.telvivik.trigger.ui.theme.TelviVikTheme
import com.telvivik.trigger.ui.theme.DarkBackground
import com.telvivik.trigger.widget.ServerWidgetProvider
import com.telvivik.trigger.worker.ActionTriggerWorker
import com.telvivik.trigger.worker.AppUpdateWorker
import com.telvivik.trigger.worker.NotificationHelper
import com.telvivik.trigger.worker.ServerMonitorWorker

class MainActivity : FragmentActivity() {
    /**
     * These are assigned in onCreate before any code reads them; the permission callback and
     * onStop also read appSettings, and they can only run after onCreate.
     */
    private lateinit var repository: DeviceRepository
    private lateinit var triggerClient: TriggerClient
    private lateinit var appSettings: AppSettings
    private lateinit var historyRepository: TriggerHistoryRepository

    // State of active NFC writing payload / result fed to UI screens
    private var activeNfcWritePayload: NfcTriggerPayload? by mutableStateOf(null)
    private var nfcWriteResult: Result<Unit>? by mutableStateOf(null)

    // Reactive state tracking runtime notification grant status
    private var isNotificationPermissionGranted by mutableStateOf(false)
    /**
     * Holds the onGranted action from requestNotificationPermission while the system dialog is
     * open. The launcher result runs it at most once and then clears it.
     */
    private var onNotificationPermissionGrantedCallback: (() -> Unit)? = null

    /**
     * Registered in a field initializer, so the registration happens before the activity is
     * started, which the Activity Result API requires.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // Fall back to the system-level notification status when the permission is denied
        isNotificationPermissionGranted = isGranted || NotificationHelper.areNotificationsEnabled(this)
        
        if (isGranted) {
            // Re-create/restore channels and schedule active monitor & updater jobs
            NotificationHelper.createNotificationChannel(this)
            if (appSettings.isBackgroundMonitoringEnabled) {
                ServerMonitorWorker.schedule(this)
                AppUpdateWorker.schedule(this)
            }
            // A pending callback runs only on a real grant. On denial it is dropped by the clear
            // below, so a later request starts with no stale action.
            onNotificationPermissionGrantedCallback?.invoke()
        } else {
            Toast.makeText(this, "Notification permission is required for alerts", Toast.LENGTH_SHORT).show()
        }
        onNotificationPermissionGrantedCallback = null
    }

    /**
     * On API 33 and above, a permission already granted runs onGranted at once. Otherwise the
     * callback is parked and the system prompt is launched. Below 33 there is no runtime
     * permission, so onGranted always runs and only the displayed flag reflects the system
     * setting.
     */
    fun requestNotificationPermission(onGranted: () -> Unit = {}) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                isNotificationPermissionGranted = true
                onGranted()
            } else {
                onNotificationPermissionGrantedCallback = onGranted
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            isNotificationPermissionGranted = NotificationHelper.areNotificationsEnabled(this)
            onGranted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 1. Global crash handler so startup failures are not silent. It is installed once per
        // process and holds only the application context, so recreated activities are released.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        val appContext = applicationContext
        // The static flag keeps the handler from being installed again when the activity is
        // recreated. The handler closes over the application context, not this activity, and
        // chains to the handler that was current at first install.
        if (!crashHandlerInstalled) Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("CrashHandler", "Crash on ${thread.name}", throwable)
            try {
                // Store crash stack trace in SharedPrefs (logged on next start)
                val prefs = appContext.getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
                // Builds the class name and message, then at most the first 1500 characters of the
                // stack trace. A 4000-character trace is cut to 1500, while the header line is
                // kept whole.
                val crashText = "${throwable.javaClass.simpleName}: ${throwable.message}\n${throwable.stackTraceToString().take(1500)}"
                // commit writes synchronously, so the entry is stored before control passes to the
                // previous handler.
                prefs.edit().putString("last_crash_log", crashText).commit()
            } catch (e: Exception) {
                // Ignore failure in trace logging
            }
            // Handing off to the earlier handler keeps the platform's normal crash behaviour after
            // logging.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        crashHandlerInstalled = true

        // 2. Initialize Repositories and Cores
        val storage = SharedPrefsStorage(applicationContext)
        repository = DeviceRepository(storage)
        
        // Retrieve crash logs or errors captured on the previous session
        val prefs = getSharedPreferences("app_settings_prefs", Context.MODE_PRIVATE)
        // A crash log saved by the handler in an earlier process is logged once and then removed,
        // so it is reported only on the next start.
        val lastCrashTrace = prefs.getString("last_crash_log", null)
        if (!lastCrashTrace.isNullOrBlank()) {
            prefs.edit().remove("last_crash_log").apply()
            Log.e("CrashReport", "Recovered from crash: $lastCrashTrace")
        }

        // 3. Seed a default device on first run
        val hasSeeded = prefs.getBoolean("has_seeded_default_device", false)
        // The flag is set before the device list is checked, so seeding is tried only once per
        // install. A user who later deletes every device does not get the default back.
        if (!hasSeeded) {
            prefs.edit().putBoolean("has_seeded_default_device", true).apply()
            
            if (repository.getDevices().isEmpty()) {
                val defaultDevice = DeviceConfig(
                    "2dc98ae9-9f71-4f29-95a6-a59ac94d7bf6",
                    "Server",
                    "debian",
                    "YOUR_PASSWORD",
                    "https://bucket.example/home-server-app/endpoints.json",
                    "https://trigger.macrodroid.com/YOUR_WEBHOOK_ID/wakeserver",
                    "https://cosmos.example/poweroff?node=debian",
                    "https://cosmos.example/reboot?node=debian",
                    "https://cosmos.example/status?node=debian",
                    "http://100.85.63.44:8088",
                    "default_pulse_secret_key_change_me"
                )
                repository.addDevice(defaultDevice)
            }
        }

        // Fill in the syspulse URL for "debian" devices that still have an empty one
        try {
            // Patches only devices whose node is "debian" in any case and whose syspulse URL is
            // blank. An existing secret key is kept, and the default is filled in only when the
            // key is blank too. Any exception is swallowed so startup continues.
            val currentDevices = repository.getDevices()
            for (dev in currentDevices) {
                if (dev.node.equals("debian", ignoreCase = true) && dev.syspulseUrl.isBlank()) {
                    repository.updateDevice(
                        dev.copy(
                            syspulseUrl = "http://100.85.63.44:8088",
                            syspulseSecretKey = dev.syspulseSecretKey.ifBlank { "default_pulse_secret_key_change_me" }
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Safety catch
        }

        triggerClient = TriggerClient()
        appSettings = AppSettings(applicationContext)
        historyRepository = TriggerHistoryRepository(applicationContext)

        // 4. Ensure notifications channels and scheduling mapping
        NotificationHelper.createNotificationChannel(this)
        // Starts from the system-level notification setting. On API 33 and above, the block below
        // then asks for the runtime permission if it is missing.
        isNotificationPermissionGranted = NotificationHelper.areNotificationsEnabled(this)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // Launched without a callback, so the result only updates the flag, the channel
                // and the workers.
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (appSettings.isBackgroundMonitoringEnabled) {
            ServerMonitorWorker.schedule(this)
            AppUpdateWorker.schedule(this)
        }

        // 5. Check if application was opened via an NFC tag or widget intent
        handleIntent(intent)

        // 6. Draw standard main composable layout
        setContent {
            TelviVikTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = DarkBackground
                ) {
                    // The lambdas below mutate the Compose state fields. Starting an NFC write
                    // clears the previous result before arming the payload, and stopping clears
                    // both, so the UI never shows an old result for a new write.
                    MainScreen(
                        repository = repository,
                        triggerClient = triggerClient,
                        appSettings = appSettings,
                        historyRepository = historyRepository,
                        requestBiometricAuth = { title, subtitle, onAuthResult ->
                            BiometricHelper.authenticate(this, title, subtitle) { success, _ ->
                                onAuthResult(success)
                            }
                        },
                        isNotificationPermissionGranted = isNotificationPermissionGranted,
                        onRequestNotificationPermission = { requestNotificationPermission() },
                        onSendTestNotification = {
                            val success = NotificationHelper.sendTestNotification(this)
                            if (success) {
                                Toast.makeText(this, "Test notification sent!", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, "Notification failed to send. Check system permissions.", Toast.LENGTH_LONG).show()
                            }
                        },
                        nfcWriteResult = nfcWriteResult,
                        onStartNfcWriting = { payload ->
                            nfcWriteResult = null
                            activeNfcWritePayload = payload
                        },
                        onStopNfcWriting = {
                            activeNfcWritePayload = null
                            nfcWriteResult = null
                        }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Synchronize current notifications grant status whenever user returns (e.g. from Settings)
        isNotificationPermissionGranted = NotificationHelper.areNotificationsEnabled(this)
        
        // 1. Enable foreground dispatch for NFC
        if (NfcHelper.isNfcSupported(this)) {
            // Foreground dispatch is enabled here and disabled in onPause, which keeps it active
            // only while the activity is in the foreground, as NfcAdapter requires.
            NfcHelper.enableForegroundDispatch(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // 2. Disable NFC dispatch mapping
        if (NfcHelper.isNfcSupported(this)) {
            NfcHelper.disableForegroundDispatch(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen runs one check of each worker right away and also re-schedules the
        // recurring runs, but only when background monitoring is enabled.
        if (appSettings.isBackgroundMonitoringEnabled) {
            // Trigger an immediate single check and re-schedule recurring task
            ServerMonitorWorker.runOnce(this)
            ServerMonitorWorker.schedule(this)
            // Trigger an immediate single check of APK update and re-schedule recurring task
            AppUpdateWorker.runOnce(this)
            AppUpdateWorker.schedule(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent instead of the one that first
        // launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Checks in a fixed order: write mode first, then a readable trigger payload, then the widget
     * action. Each branch that acts returns, so one intent runs at most one of them.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // 1. Is it an active Write Request?
        val payloadToWrite = activeNfcWritePayload
        // While write mode is armed, a tag is overwritten instead of triggering its stored action.
        // An intent with no tag extra falls through to the read and widget checks.
        if (payloadToWrite != null) {
            val tag: Tag? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            }

            if (tag != null) {
                val ndefMessage = NfcHelper.createNdefMessage(payloadToWrite.nodeOrDeviceId, payloadToWrite.action)
                val result = NfcHelper.writeTag(tag, ndefMessage)
                // The result goes to Compose state for the UI. Write mode is not cleared here, so
                // further tags are written until onStopNfcWriting runs.
                nfcWriteResult = result
                
                // Play quick feedback vibration
                vibrateFeedback(result.isSuccess)
                return
            }
        }

        // 2. Otherwise, parse general incoming NFC payload read command
        val payload = NfcHelper.parseTriggerPayload(intent)
        // A parsed tag payload ends handling even when no device matches, so the widget check
        // never runs for it.
        if (payload != null) {
            // Match the device by node name or ID
            val device = repository.getDevices().find { dev ->
                dev.node.equals(payload.nodeOrDeviceId, ignoreCase = true) ||
                dev.id == payload.nodeOrDeviceId
            }

            if (device != null) {
                executeExternalTrigger(device, payload.action, "NFC")
            } else {
                Toast.makeText(this, "NFC Tag: Unknown server (${payload.nodeOrDeviceId})", Toast.LENGTH_LONG).show()
            }
            return
        }

        // 3. Or is it a widget action intent?
        if (intent.action == ServerWidgetProvider.ACTION_TRIGGER) {
            // A widget intent missing either extra is ignored without feedback.
            val deviceId = intent.getStringExtra(ServerWidgetProvider.EXTRA_DEVICE_ID) ?: return
            val actionStr = intent.getStringExtra(ServerWidgetProvider.EXTRA_ACTION) ?: return
            val actionObj = try {
                // valueOf is case-sensitive and throws for unknown names, which is mapped to null.
                // "REBOOT" gives TriggerAction.REBOOT, while "reboot" gives null and nothing runs.
                TriggerAction.valueOf(actionStr)
            } catch (e: Exception) {
                null
            }

            val device = repository.getDevices().find { it.id == deviceId }
            if (device != null && actionObj != null) {
                executeExternalTrigger(device, actionObj, "Widget")
            }
        }
    }

    private fun executeExternalTrigger(device: DeviceConfig, action: TriggerAction, source: String) {
        // The when has no else branch, so it compiles only while these three constants cover
        // TriggerAction. A new constant needs a label here.
        val actionKeyword = when (action) {
            TriggerAction.POWER_ON -> "Power On"
            TriggerAction.REBOOT -> "Reboot"
            TriggerAction.POWER_OFF -> "Shutdown"
        }

        // Deferred so the same steps run either straight away or after a successful biometric
        // check. The worker does the actual request, so the activity can finish right away for
        // widgets.
        val runCommand = {
            vibrateFeedback(true)
            Toast.makeText(this, "Sending $actionKeyword signal to ${device.name}...", Toast.LENGTH_SHORT).show()
            
            // Queue the trigger in the background worker
            ActionTriggerWorker.enqueue(this, device.id, action, source)

            // Close Activity silently if triggered from a home screen widget
            if (source == "Widget") {
                finish()
            }
        }

        // Await biometric prompt if configured
        if (appSettings.isBiometricEnabled && BiometricHelper.isBiometricAvailable(this)) {
            BiometricHelper.authenticate(
                this,
                "Confirm $actionKeyword",
                "Authenticate with fingerprint to trigger ${device.name}"
            ) { success, errStr ->
                if (success) {
                    runCommand()
                } else {
                    // A toast appears only when the helper reports an error string. A
                    // widget-launched activity finishes on failure too, so it does not stay open.
                    if (errStr != null) {
                        Toast.makeText(this, "Authentication cancelled", Toast.LENGTH_SHORT).show()
                    }
                    // Close widget runner anyway
                    if (source == "Widget") finish()
                }
            }
        } else {
            runCommand()
        }
    }

    /**
     * Gives a short 80 ms pulse for success and a 200 ms pulse for failure. It uses
     * VibratorManager on API 31 and above, and VibrationEffect from API 26. A missing service or
     * any exception skips the feedback.
     */
    private fun vibrateFeedback(success: Boolean) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            vibrator?.let { vib ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vib.vibrate(
                        VibrationEffect.createOneShot(
                            if (success) 80L else 200L,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vib.vibrate(if (success) 80L else 200L)
                }
            }
        } catch (e: Exception) {
            // Ignore device-level vibrate incompatibilities
        }
    }

    companion object {
        /**
         * Lives in the companion, so it survives activity recreation and resets only when the
         * process restarts.
         */
        private var crashHandlerInstalled = false
    }
}
