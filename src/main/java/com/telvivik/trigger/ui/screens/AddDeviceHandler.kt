/*
 * Adds a new device: it saves it in the repository, reloads the shown list, starts a status
 * refresh for the new device, then scrolls the pager to that device's page. It works as a plain
 * (DeviceConfig) -> Unit callback, so the caller passes only the new device.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddDeviceHandler(
    private val repository: DeviceRepository,
    private val coroutineScope: CoroutineScope,
    private val devices: MutableState<List<DeviceConfig>>,
    private val nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    private val checkingStatusMap: SnapshotStateMap<String, Boolean>,
    private val triggerClient: TriggerClient,
    private val appSettings: AppSettings,
    private val pagerState: PagerState,
) : (DeviceConfig) -> Unit {
    override fun invoke(newDev: DeviceConfig) {
        repository.addDevice(newDev)
        // The list is read back from the repository, so the UI state shows the stored order, not a
        // local append.
        devices.value = repository.getDevices()
        refreshNodeStatus(
            nodeStatuses,
            checkingStatusMap,
            triggerClient,
            appSettings,
            newDev,
            true,
        )
        coroutineScope.launch {
            // The page is found by id in the reloaded list. For example, if the new device sits
            // third, the pager scrolls to page 2. A -1 result skips the scroll.
            val index = devices.value.indexOfFirst { it.id == newDev.id }
            if (index >= 0) pagerState.animateScrollToPage(index)
        }
    }
}
