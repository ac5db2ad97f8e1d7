/*
 * Saves the edit dialog by closing it, building a copy of the device from the trimmed field
 * states, and passing that copy to the update callback.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.DeviceConfig

class SaveDeviceEdits(
    private val device: DeviceConfig,
    private val onUpdateDevice: (DeviceConfig) -> Unit,
    private val showEditDialog: MutableState<Boolean>,
    private val editName: MutableState<String>,
    private val editNode: MutableState<String>,
    private val editR2Url: MutableState<String>,
    private val editSecretKey: MutableState<String>,
    private val editSyspulseUrl: MutableState<String>,
    private val editSyspulseSecret: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = false
        // Name and node fall back to the old value when they trim to blank, so an entry of "  "
        // keeps device.name, while the other four fields can be saved empty.
        val updated = device.copy(
            name = editName.value.trim().ifBlank { device.name },
            node = editNode.value.trim().ifBlank { device.node },
            r2Url = editR2Url.value.trim(),
            secretKey = editSecretKey.value.trim(),
            syspulseUrl = editSyspulseUrl.value.trim(),
            syspulseSecretKey = editSyspulseSecret.value.trim()
        )
        onUpdateDevice(updated)
    }
}
