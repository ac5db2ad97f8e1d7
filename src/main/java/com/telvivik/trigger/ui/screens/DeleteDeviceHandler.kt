/*
 * Deletes a device by id through the repository, then reloads the whole list, so the observable
 * devices state matches what is stored.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.DeviceRepository

class DeleteDeviceHandler(
    private val repository: DeviceRepository,
    private val devices: MutableState<List<DeviceConfig>>,
) : (DeviceConfig) -> Unit {
    override fun invoke(device: DeviceConfig) {
        repository.deleteDevice(device.id)
        devices.value = repository.getDevices()
    }
}
