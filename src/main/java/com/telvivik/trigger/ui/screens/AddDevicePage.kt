/*
 * Collects a new device's settings in ten remembered text states and can overwrite the six
 * endpoint fields from a fetched R2 config. On Save it hands a trimmed DeviceConfig to onSave. A
 * single message state carries both the fetch outcome and the blank-name refusal, coloured by its
 * success flag. After a successful save every field and the message are cleared, so the page is
 * ready for the next device.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.network.TriggerClient
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextPrimary

/**
 * Last pager page: a new device's fields; "Fetch Endpoints" fills the endpoint fields from the R2
 * config URL. Save is refused while the name is blank.
 */
@Composable
fun AddDevicePage(triggerClient: TriggerClient, onSave: (DeviceConfig) -> Unit) {
    // Order matters here. The first five states are destructured on the next line and the last
    // five after drop(5), so adding a field means changing the count and both destructurings. The
    // reset after saving reaches only the fields kept in this list.
    val fields = remember { List(10) { mutableStateOf("") } }
    val (name, node, secretKey, r2Url, powerOn) = fields
    val (powerOff, reboot, statusUrl, syspulseUrl, syspulseSecret) = fields.drop(5)
    // Holds the text and a success flag. Null hides the message line, true shows it green and
    // false shows it red.
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val showKey = remember { mutableStateOf(false) }
    val showPulseKey = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Add Device", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        EditField("Name", name.value, { name.value = it })
        EditField("Node", node.value, { node.value = it })
        EditField("Secret key", secretKey.value, { secretKey.value = it }, showKey)
        EditField("R2 config URL", r2Url.value, { r2Url.value = it })
        // The URL is only trimmed, not checked. On success the six endpoint fields are overwritten
        // even if the user had typed into them. On failure they keep their values and the
        // exception's message is shown.
        OutlinedButton(onClick = {
            triggerClient.fetchR2Config(r2Url.value.trim()) { result ->
                result.onSuccess {
                    powerOn.value = it.powerOn
                    powerOff.value = it.powerOff
                    reboot.value = it.reboot
                    statusUrl.value = it.status
                    syspulseUrl.value = it.syspulse
                    syspulseSecret.value = it.syspulseSecret
                    message.value = "Endpoints fetched" to true
                }.onFailure {
                    message.value = "Fetch failed: ${it.message}" to false
                }
            }
        }) { Text("Fetch Endpoints") }
        EditField("Power On URL", powerOn.value, { powerOn.value = it })
        EditField("Power Off URL", powerOff.value, { powerOff.value = it })
        EditField("Reboot URL", reboot.value, { reboot.value = it })
        EditField("Status URL", statusUrl.value, { statusUrl.value = it })
        EditField("SysPulse URL", syspulseUrl.value, { syspulseUrl.value = it })
        EditField("SysPulse secret", syspulseSecret.value, { syspulseSecret.value = it }, showPulseKey)
        message.value?.let { (text, ok) -> Text(text, color = if (ok) GreenVibrant else RedVibrant, fontSize = 12.sp) }
        // Only the name is required. A name of "  " is refused, while blank URLs and keys are
        // saved as empty strings after trimming.
        Button(onClick = {
            if (name.value.isBlank()) {
                message.value = "Enter a device name" to false
            } else {
                onSave(
                    DeviceConfig(
                        name = name.value.trim(),
                        node = node.value.trim(),
                        secretKey = secretKey.value.trim(),
                        r2Url = r2Url.value.trim(),
                        powerOnUrl = powerOn.value.trim(),
                        powerOffUrl = powerOff.value.trim(),
                        rebootUrl = reboot.value.trim(),
                        statusUrl = statusUrl.value.trim(),
                        syspulseUrl = syspulseUrl.value.trim(),
                        syspulseSecretKey = syspulseSecret.value.trim()
                    )
                )
                // Clears all ten inputs after the config has been handed over; the two visibility
                // toggles keep their state.
                fields.forEach { it.value = "" }
                message.value = null
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Save Device") }
    }
}
