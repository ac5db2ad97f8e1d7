/*
 * Saves an edited device, reloads the shown list from the repository and starts a status refresh
 * for that device. It follows the add flow but does not scroll the pager.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerClient

class UpdateDeviceHandler(
    private val repository: DeviceRepository,
    private val devices: MutableState<List<DeviceConfig>>,
    private val nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    private val checkingStatusMap: SnapshotStateMap<String, Boolean>,
    private val triggerClient: TriggerClient,
    private val appSettings: AppSettings,
) : (DeviceConfig) -> Unit {
    override fun invoke(updated: DeviceConfig) {
        repository.updateDevice(updated)
        devices.value = repository.getDevices()
        // The refresh gets the edited object that was passed in, not the entry read back from the
        // reloaded list.
        refreshNodeStatus(
            nodeStatuses,
            checkingStatusMap,
            triggerClient,
            appSettings,
            updated,
            true,
        )
    }
}
