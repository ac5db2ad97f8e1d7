/*
 * Shows a dialog for choosing one device and one trigger action, then hands them to the caller as
 * an NFC payload; the caller does the actual tag writing. The body picks one of three views in a
 * fixed order: the outcome when writeResult is non-null, a pulsing wait screen while
 * isWaitingForTag is set, and otherwise the device and action pickers. The selections and the
 * waiting flag live in local remembered state. Starting the write, stopping it and reporting its
 * result belong to the caller through onStartWriting, onStopWriting and writeResult. Each close
 * path calls onStopWriting before onDismiss.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.nfc.NfcTriggerPayload
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary

/**
 * The result view appears only once the caller passes a non-null writeResult. A success shows the
 * check screen, and a failure shows the exception's message. While writeResult stays null, the
 * local flag decides between the picker and the wait screen.
 */
@Composable
fun NfcWriteDialog(
    devices: List<DeviceConfig>,
    writeResult: Result<Unit>?,
    onStartWriting: (NfcTriggerPayload) -> Unit,
    onStopWriting: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts on the first device, and the device chips below change it. An empty list gives null,
    // and the Program button then does nothing until a device is picked.
    var selectedDevice by remember { mutableStateOf(devices.firstOrNull()) }
    // Defaults to POWER_ON. Like selectedDevice, it is remembered without keys, so Cancel on the
    // wait screen returns to the pickers with the last choices kept, and a later change to devices
    // does not reset it.
    var selectedAction by remember { mutableStateOf(TriggerAction.POWER_ON) }
    // Set by the Program button and cleared only by Cancel. It is not cleared when writeResult
    // arrives, which works because the result branch is tested before this flag.
    var isWaitingForTag by remember { mutableStateOf(false) }

    // Stop writing when the dialog is closed for any reason
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the dialog leaves composition. If the dialog was closed through the close
            // icon, the Done button or a dismiss request, onStopWriting has already run once, so
            // the caller can see it twice for one close.
            onStopWriting()
        }
    }

    // Scanning NFC Animate Pulse
    val infiniteTransition = rememberInfiniteTransition(label = "nfc_pulse")
    // Scales from 1.0 to 1.25 over 1000 ms and then back, so one grow-and-shrink cycle takes 2000
    // ms. The transition runs in every view, but only the wait-screen circle reads pulseScale.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "nfc_pulse_scale"
    )

    // A back press or an outside tap arrives here. The dialog stops writing first, then asks the
    // caller to close it, matching the close icon and the Done button.
    Dialog(onDismissRequest = {
        onStopWriting()
        onDismiss()
    }) {
        // Takes 95% of the width the dialog window offers, so the equal-weight chip rows below
        // share that width.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f),
            shape = RoundedCornerShape(24.dp),
            color = BgSurface,
            tonalElevation = 6.dp
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Nfc,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = GreenVibrant
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "PROGRAM NFC TAG",
                        color = TextPrimary,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // Uses the same stop-then-dismiss order as the dismiss request, so closing
                    // from the header also ends any pending write.
                    IconButton(
                        onClick = {
                            onStopWriting()
                            onDismiss()
                        },
                        modifier = Modifier.size(36.dp),
                        content = NfcWriteDialogSlots.closeIcon
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The result has priority over isWaitingForTag, which is still true after a write.
                // Once the caller supplies a result, the wait screen is replaced without any local
                // state change.
                if (writeResult != null) {
                    if (writeResult.isSuccess) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "Success",
                            tint = GreenVibrant,
                            modifier = Modifier.size(54.dp)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "NFC Tag Programmed!",
                            color = TextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // The names come from the current local selections. The pickers are hidden
                        // while waiting and while a result is shown, so these match the values
                        // passed in the payload when Program was pressed.
                        Text(
                            text = "Tap this tag on your phone to trigger ${selectedAction.name} on ${selectedDevice?.name}.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 16.dp)
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = "Failed",
                            tint = RedVibrant,
                            modifier = Modifier.size(54.dp)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "Write Failed",
                            color = RedVibrant,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // Shows the failure's own message when it has one. Otherwise it falls back
                        // to the generic sentence, for example when the exception's message is
                        // null.
                        Text(
                            text = writeResult.exceptionOrNull()?.message ?: "Could not write to NFC tag.",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // Done closes the whole dialog rather than returning to the pickers. A new
                    // attempt therefore needs the dialog to be opened again.
                    Button(
                        onClick = {
                            onStopWriting()
                            onDismiss()
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GreenVibrant.copy(alpha = 0.2f)),
                        content = NfcWriteDialogSlots.doneButtonContent
                    )
                } else if (isWaitingForTag) {
                    // Animation scanning state
                    Box(
                        modifier = Modifier
                            .size(110.dp)
                            .scale(pulseScale)
                            .clip(CircleShape)
                            .background(GreenVibrant.copy(alpha = 0.12f))
                            .border(2.dp, GreenVibrant.copy(alpha = 0.5f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Nfc,
                            contentDescription = null,
                            tint = GreenVibrant,
                            modifier = Modifier.size(50.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    Text(
                        text = "Hold Tag Near Phone",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Ready to write ${selectedAction.name} for ${selectedDevice?.name ?: ""}.\nHold an NFC tag against the back of your phone.",
                        color = TextMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Cancel returns to the picker view but keeps the dialog open. Clearing the
                    // flag changes only the local view, while onStopWriting tells the caller to
                    // stop waiting for a tag.
                    TextButton(onClick = {
                        isWaitingForTag = false
                        onStopWriting()
                    }, content = NfcWriteDialogSlots.cancelButtonContent)
                } else {
                    // Selection State
                    Text(
                        text = "Select Device & Action to program into an NFC tag:",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(14.dp))

                    // Device Chips
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each device gets an equal weight(1f) share of one row, so every extra
                        // device narrows all chips, and maxLines = 1 keeps long names on one line.
                        // A chip is marked selected by matching id, not by object equality.
                        devices.forEach { device ->
                            val isSelected = selectedDevice?.id == device.id
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isSelected) GreenVibrant.copy(alpha = 0.2f) else BgElevated)
                                    .border(1.dp, if (isSelected) GreenVibrant else BorderSubtle, RoundedCornerShape(10.dp))
                                    .clickable { selectedDevice = device }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = device.name,
                                    color = if (isSelected) GreenVibrant else TextSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))

                    // Action Chips
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip is made per TriggerAction constant. Both when expressions below
                        // are used as values without an else branch, so they must stay exhaustive:
                        // a new constant will not compile until it has a colour and a label here.
                        TriggerAction.values().forEach { action ->
                            val isSelected = selectedAction == action
                            val baseColor = when (action) {
                                TriggerAction.POWER_ON -> GreenVibrant
                                TriggerAction.REBOOT -> RedVibrant
                                TriggerAction.POWER_OFF -> AmberVibrant
                            }
                            val label = when (action) {
                                TriggerAction.POWER_ON -> "Power On"
                                TriggerAction.REBOOT -> "Reboot"
                                TriggerAction.POWER_OFF -> "Shutdown"
                            }

                            // The selected chip uses its action's colour at 20% alpha for the fill
                            // and at full strength for the border and label. Unselected chips
                            // share the neutral elevated background and subtle border.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isSelected) baseColor.copy(alpha = 0.2f) else BgElevated)
                                    .border(
                                        width = 1.dp,
                                        color = if (isSelected) baseColor else BorderSubtle,
                                        shape = RoundedCornerShape(10.dp)
                                    )
                                    .clickable { selectedAction = action }
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = label,
                                    color = if (isSelected) baseColor else TextSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // When no device is selected, as with an empty devices list, the click does
                    // nothing: no state changes and onStartWriting is not called.
                    Button(
                        onClick = {
                            val device = selectedDevice
                            if (device != null) {
                                // The flag is set before the caller is notified. If onStartWriting
                                // produces a result right away, the result branch still wins
                                // because it is checked first.
                                isWaitingForTag = true
                                // The payload carries only the device's node and the chosen
                                // action. Other DeviceConfig fields, such as the name shown on the
                                // chip, are not passed to the caller.
                                onStartWriting(
                                    NfcTriggerPayload(
                                        device.node,
                                        selectedAction
                                    )
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = GreenVibrant.copy(alpha = 0.2f)),
                        content = NfcWriteDialogSlots.writeToTagButtonContent
                    )
                }
            }
        }
    }
}
