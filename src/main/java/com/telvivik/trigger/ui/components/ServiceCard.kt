/*
 * Renders a SysServiceInfo inside MetricCard and turns its active and enabled flags into operation
 * buttons, plus a Schedule button. ScheduledTaskCard shows one pending task with a Cancel button.
 * Neither card sends requests; each click is reported through onOperate, onSchedule or onCancel.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.data.model.ScheduledTask
import com.telvivik.trigger.data.model.ServiceOperation
import com.telvivik.trigger.data.model.SysServiceInfo
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary

/**
 * One systemd service: its state, and the operations that fit it (Start when stopped, Stop and
 * Restart when running, Enable or Disable on boot), plus Schedule for a delayed operation.
 */
@Composable
fun ServiceCard(
    info: SysServiceInfo,
    onOperate: (SysServiceInfo, ServiceOperation) -> Unit,
    onSchedule: (SysServiceInfo) -> Unit
) {
    // The title is the uppercased service name; the unit string follows in the first row.
    MetricCard(info.name.uppercase()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(info.unit, color = TextPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            // An active service with pid 1234 reads "RUNNING • pid 1234"; a null pid leaves out
            // the suffix.
            Text(
                (if (info.active) "RUNNING" else "STOPPED") + (info.pid?.let { " • pid $it" } ?: ""),
                color = if (info.active) GreenVibrant else RedVibrant,
                fontSize = 11.sp
            )
        }
        Text(if (info.enabled) "Enabled on boot" else "Disabled on boot", color = TextMuted, fontSize = 11.sp)
        // A running service offers Stop and Restart and a stopped one Start; the boot toggle is
        // added after, so a stopped, disabled service shows Start and Enable.
        val operations = if (info.active) listOf(ServiceOperation.STOP, ServiceOperation.RESTART) else listOf(ServiceOperation.START)
        Row(modifier = Modifier.fillMaxWidth()) {
            (operations + if (info.enabled) ServiceOperation.DISABLE else ServiceOperation.ENABLE).forEach { op ->
                TextButton(onClick = { onOperate(info, op) }) {
                    // Only Stop is drawn in red; every other operation is green.
                    Text(op.displayName, color = if (op == ServiceOperation.STOP) RedVibrant else GreenVibrant, fontSize = 11.sp)
                }
            }
            TextButton(onClick = { onSchedule(info) }) {
                Text("Schedule", color = AmberVibrant, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun ScheduledTaskCard(task: ScheduledTask, onCancel: (ScheduledTask) -> Unit) {
    // Operation "restart" on service "app" gives the title "RESTART app".
    MetricCard("${task.operation.uppercase()} ${task.serviceName}") {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // executeAt and status are shown as received, without date formatting.
            Text("at ${task.executeAt} • ${task.status}", color = TextMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            TextButton(onClick = { onCancel(task) }) {
                Text("Cancel", color = RedVibrant, fontSize = 11.sp)
            }
        }
    }
}
