/*
 * Wraps a status refresh for one fixed device as a no-argument callback. A button can then trigger
 * it without holding the client, the settings or the status maps itself.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerClient

class RefreshStatusAction(
    private val dev: DeviceConfig,
    private val nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    private val checkingStatusMap: SnapshotStateMap<String, Boolean>,
    private val triggerClient: TriggerClient,
    private val appSettings: AppSettings,
) : () -> Unit {
    override fun invoke() {
        // The argument order and the trailing true match the calls in the add and update handlers.
        refreshNodeStatus(nodeStatuses, checkingStatusMap, triggerClient, appSettings, dev, true)
    }
}
