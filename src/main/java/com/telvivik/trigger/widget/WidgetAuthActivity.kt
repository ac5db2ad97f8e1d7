/*
 * Handles a widget tap that carries a device id and an action name. It checks both, finds the
 * device in stored devices, and dispatches the action through ActionTriggerWorker.enqueue. When
 * BiometricHelper reports biometrics are available, it waits for a successful prompt first. The
 * window is transparent and undimmed, so the user sees only the prompt, a toast and a short
 * vibration. Every path, early exits included, ends in finishWithoutAnimation.
 */
package com.telvivik.trigger.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.SharedPrefsStorage
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.security.BiometricHelper
import com.telvivik.trigger.worker.ActionTriggerWorker

class WidgetAuthActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent window without dimming
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setDimAmount(0f)

        val deviceId = intent.getStringExtra(ServerWidgetProvider.EXTRA_DEVICE_ID)
        val actionName = intent.getStringExtra(ServerWidgetProvider.EXTRA_ACTION)

        // A missing or blank extra names no target, so the activity closes without showing
        // anything.
        if (deviceId.isNullOrBlank() || actionName.isNullOrBlank()) {
            finishWithoutAnimation()
            return
        }

        // Enum valueOf throws for any string that is not an exact constant name, such as
        // "power_on" in lower case, and that case closes quietly instead of crashing.
        val action = try {
            TriggerAction.valueOf(actionName)
        } catch (e: Exception) {
            finishWithoutAnimation()
            return
        }

        // Look up device from storage
        val deviceRepository = DeviceRepository(SharedPrefsStorage(applicationContext))
        // Devices are read again from storage on each launch, so a tap for a device deleted since
        // the widget was set up is dropped here.
        val device = deviceRepository.getDevices().find { it.id == deviceId }

        if (device == null) {
            finishWithoutAnimation()
            return
        }

        val actionLabel = when (action) {
            TriggerAction.POWER_ON -> "Power On"
            TriggerAction.REBOOT -> "Reboot"
            TriggerAction.POWER_OFF -> "Shutdown"
        }

        // Both branches dispatch the same way, but the biometric branch acts only inside the
        // callback.
        if (BiometricHelper.isBiometricAvailable(this)) {
            // Show biometric prompt
            BiometricHelper.authenticate(
                this,
                "Confirm $actionLabel",
                "Authenticate to trigger ${device.name}"
            ) { success, error ->
                if (success) {
                    // The widget status is set to SENDING before the worker is queued, and the
                    // worker refreshes all widgets after logging its result.
                    vibrateFeedback()
                    Toast.makeText(this, "⚡ Sending $actionLabel signal to ${device.name}...", Toast.LENGTH_SHORT).show()
                    ServerWidgetProvider.updateStatus(applicationContext, "SENDING...", "⚡ Dispatched $actionLabel • Verifying...")
                    ActionTriggerWorker.enqueue(applicationContext, device.id, action, "Widget")
                } else if (error != null) {
                    Toast.makeText(this, "Trigger cancelled", Toast.LENGTH_SHORT).show()
                }
                // Finishing inside the callback keeps the activity open while the prompt is on
                // screen.
                finishWithoutAnimation()
            }
        } else {
            // No biometric available, execute directly
            vibrateFeedback()
            Toast.makeText(this, "⚡ Sending $actionLabel signal to ${device.name}...", Toast.LENGTH_SHORT).show()
            ServerWidgetProvider.updateStatus(applicationContext, "SENDING...", "⚡ Dispatched $actionLabel • Verifying...")
            ActionTriggerWorker.enqueue(applicationContext, device.id, action, "Widget")
            finishWithoutAnimation()
        }
    }

    /**
     * Android 14 (UPSIDE_DOWN_CAKE) and later use overrideActivityTransition, while older versions
     * use the deprecated overridePendingTransition, each with 0, 0 to drop the close animation.
     */
    private fun finishWithoutAnimation() {
        finish()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Plays a 50 ms one-shot vibration, using VibratorManager from Android 12 (S) and the Vibrator
     * service before that. A null service skips it, and any exception is swallowed so the dispatch
     * that follows still runs.
     */
    private fun vibrateFeedback() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(50)
            }
        } catch (e: Exception) {
            // ignored
        }
    }
}
