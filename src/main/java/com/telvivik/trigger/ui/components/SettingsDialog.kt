/*
 * Shows a modal settings dialog with switches and buttons for app and widget biometric locks,
 * background monitoring, notifications and NFC writing. It holds no state of its own: every
 * checked value and availability flag comes in as a parameter, and every user action is reported
 * through a callback. A switch only changes visibly once the caller updates its value and the
 * dialog recomposes. Notification permission is requested in three places: when the monitor is
 * turned on, from the settings button, and from the test button.
 */
package com.telvivik.trigger.ui.components

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.GreenVibrant

@Composable
fun SettingsDialog(
    isBiometricEnabled: Boolean,
    onBiometricToggled: (Boolean) -> Unit,
    isWidgetBiometricEnabled: Boolean = false,
    onWidgetBiometricToggled: (Boolean) -> Unit = {},
    isBgMonitorEnabled: Boolean,
    onBgMonitorToggled: (Boolean) -> Unit,
    isBiometricAvailable: Boolean,
    isNfcAvailable: Boolean,
    isNotificationPermissionGranted: Boolean,
    onRequestNotificationPermission: () -> Unit,
    onSendTestNotification: () -> Unit,
    onOpenNfcWriter: () -> Unit,
    onDismiss: () -> Unit
) {
    // Read during composition so the click lambda below can start an activity later, since
    // LocalContext cannot be read inside a click handler.
    val context = LocalContext.current

    // Back presses and taps outside the dialog call onDismiss. The dialog stays on screen only
    // while the caller keeps it in composition.
    Dialog(onDismissRequest = onDismiss) {
        // Takes 95% of the width the dialog window allows, so a 400dp limit gives a 380dp card.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f),
            shape = RoundedCornerShape(24.dp),
            color = BgSurface,
            tonalElevation = 6.dp
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Biometric Lock", modifier = Modifier.weight(1f))
                    // The toggle only calls the callback. If the caller ignores it, the switch
                    // snaps back to isBiometricEnabled. When biometrics are unavailable it is
                    // disabled but still shows its current value.
                    Switch(
                        checked         = isBiometricEnabled,
                        onCheckedChange = { onBiometricToggled(it) },
                        enabled         = isBiometricAvailable
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Widget Biometric Lock", modifier = Modifier.weight(1f))
                    // Uses the same availability flag as the app lock. With the default no-op
                    // callback, toggling it changes nothing, so it stays off.
                    Switch(
                        checked         = isWidgetBiometricEnabled,
                        onCheckedChange = { onWidgetBiometricToggled(it) },
                        enabled         = isBiometricAvailable
                    )
                }
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "Background Monitor", modifier = Modifier.weight(1f))
                        // Unlike the biometric switches, this one has no enabled flag, so it can
                        // always be tapped.
                        Switch(
                            checked         = isBgMonitorEnabled,
                            // Turning the monitor on asks for the notification permission if it is missing
                            onCheckedChange = { checked ->
                                if (checked && !isNotificationPermissionGranted) {
                                    // The toggle callback still runs right after this request, so
                                    // the monitor is switched on whatever the user answers to the
                                    // permission prompt.
                                    onRequestNotificationPermission()
                                }
                                onBgMonitorToggled(checked)
                            }
                        )
                    }
                    // API 33+ → runtime permission request, pre-33 → system notification settings
                    TextButton(onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            onRequestNotificationPermission()
                        } else {
                            // Opens the system notification page for this app, chosen by its
                            // package name in the extra.
                            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            }
                            context.startActivity(intent)
                        }
                    }, content = SettingsDialogSlots.notificationSettingsButtonContent)
                    // Without permission, a tap only asks for it. A test notification is sent on a
                    // later tap, once the caller passes isNotificationPermissionGranted as true.
                    Button(onClick = {
                        if (!isNotificationPermissionGranted) {
                            onRequestNotificationPermission()
                        } else {
                            onSendTestNotification()
                        }
                    }) {
                        // The icon and label both use green when permission is granted and amber
                        // when it is not, so the button's colour shows the permission state.
                        Icon(
                            imageVector        = Icons.Default.NotificationsActive,
                            contentDescription = null,
                            modifier           = Modifier.size(16.dp),
                            tint               = if (isNotificationPermissionGranted) GreenVibrant else AmberVibrant
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text       = if (isNotificationPermissionGranted) "Send Test Notification"
                                         else "Grant Permission & Test",
                            color      = if (isNotificationPermissionGranted) GreenVibrant else AmberVibrant,
                            fontSize   = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // On devices without NFC the button is left out completely rather than shown
                // disabled.
                if (isNfcAvailable) {
                    // Closes the dialog before opening the NFC writer
                    Button(onClick = {
                        onDismiss()
                        onOpenNfcWriter()
                    }, content = SettingsDialogSlots.nfcWriterButtonContent)
                }
            }
        }
    }
}
