/*
 * Collects an operation and a delay for one service and hands them to onConfirm. Three remembered
 * states hold the choice: the operation, the minutes, and the text of the custom minutes field.
 * Operation chips, preset chips, the text field and the confirm button each receive these state
 * objects through small helper classes, so they read and write the current values instead of
 * captured copies. ScheduleInLabel reads the minutes state to draw the confirm button's label.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.telvivik.trigger.data.model.ServiceOperation
import com.telvivik.trigger.data.model.SysServiceInfo
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary

/**
 * Picks an operation and a delay in minutes for a service; onConfirm receives the delay in seconds.
 */
@Composable
fun ScheduleServiceDialog(
    info: SysServiceInfo,
    onConfirm: (ServiceOperation, Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Defaults are RESTART after 5 minutes, so confirming at once schedules that.
    val selectedOp = remember { mutableStateOf(ServiceOperation.RESTART) }
    val selectedMinutes = remember { mutableStateOf(5L) }
    // Empty text means a preset is in use; the preset chips show as selected only while this is
    // empty.
    val customMinutesText = remember { mutableStateOf("") }
    // remember keeps one ScheduleInLabel for the dialog; it holds the state object, not a number,
    // so reading it sees the current minutes.
    val scheduleInLabel = remember { ScheduleInLabel(selectedMinutes) }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = BgSurface) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Schedule ${info.name}", color = TextPrimary, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only these three operations can be scheduled here; enabling and disabling
                    // are not offered.
                    listOf(ServiceOperation.START, ServiceOperation.STOP, ServiceOperation.RESTART).forEach { op ->
                        FilterChip(
                            selected = selectedOp.value == op,
                            onClick = ScheduleOperationOption(op, selectedOp),
                            label = { Text(op.displayName) }
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The 15m chip shows selected when minutes is 15 and the field is empty;
                    // typing in the field deselects every chip, even a matching number.
                    listOf(5L, 15L, 30L, 60L).forEach { mins ->
                        FilterChip(
                            selected = selectedMinutes.value == mins && customMinutesText.value.isEmpty(),
                            onClick = ScheduleMinutesPreset(mins, selectedMinutes, customMinutesText),
                            label = { Text("${mins}m") }
                        )
                    }
                }
                OutlinedTextField(
                    value = customMinutesText.value,
                    onValueChange = ScheduleCustomMinutesInput(customMinutesText, selectedMinutes),
                    label = { Text("Custom minutes", color = TextSecondary) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Cancel", color = TextSecondary) }
                    // The confirm action is given the state objects, so it reads the operation and
                    // minutes chosen at click time.
                    Button(onClick = ScheduleServiceDialogConfirm(onConfirm, selectedMinutes, selectedOp)) {
                        // Calls the label's invoke with scheduleInLabel as receiver, inside the
                        // button's content scope.
                        with(scheduleInLabel) { invoke() }
                    }
                }
            }
        }
    }
}
