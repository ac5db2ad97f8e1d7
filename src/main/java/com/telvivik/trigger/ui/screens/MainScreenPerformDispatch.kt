/*
 * Runs the follow-up after a trigger dispatch for one device: three node status checks at about 2,
 * 5 and 9 seconds after the call, each through refreshNodeStatus with the shared state maps.
 * History logs are reloaded after the first two checks only, and the device's loading flag is
 * cleared right after the first check.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerClient

import kotlinx.coroutines.delay

internal suspend fun performDispatch(
    device: DeviceConfig,
    historyRepository: TriggerHistoryRepository,
    loadingStates: SnapshotStateMap<String, Boolean>,
    nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    checkingStatusMap: SnapshotStateMap<String, Boolean>,
    triggerClient: TriggerClient,
    appSettings: AppSettings,
    historyLogs: MutableState<List<TriggerLog>>
) {
    delay(2000) // 1回目の確認までの待機
    // 1. 1回目の確認
    refreshNodeStatus(nodeStatuses, checkingStatusMap, triggerClient, appSettings, device, showSpinner = false)
    // Logs are reloaded before the loading flag is cleared.
    historyLogs.value = historyRepository.getLogs()
    // 2. 1回目と2回目の間 (3秒待機)
    // ここでローディングを解除
    loadingStates[device.id] = false
    delay(3000)

    // Later checks pass showSpinner = true, unlike the first, which runs while the loading flag is
    // still set.
    refreshNodeStatus(nodeStatuses, checkingStatusMap, triggerClient, appSettings, device, showSpinner = true)
    historyLogs.value = historyRepository.getLogs()
    // 3. 2回目と3回目の間 (4秒待機)
    delay(4000)

    refreshNodeStatus(nodeStatuses, checkingStatusMap, triggerClient, appSettings, device, showSpinner = true)
}
