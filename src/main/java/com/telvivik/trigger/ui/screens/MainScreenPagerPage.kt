/*
 * Draws a single pager page for a given index. Device indexes read that device's flags from the
 * shared snapshot maps by device id. They also build the callbacks DevicePage needs from the same
 * maps, repositories, client and settings. Each callback is its own handler object that receives
 * only the state it uses. Because the maps and MutableStates are snapshot state read during
 * composition, changes to them recompose the page. Any index beyond the device list gets the
 * add-device form instead.
 */
package com.telvivik.trigger.ui.screens

import android.content.Context
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerClient
import kotlinx.coroutines.CoroutineScope

/**
 * Pager page content: a device page for each configured device, and an add-device page after the last one.
 */
internal class MainScreenPagerPage(
    private val loadingStates: SnapshotStateMap<String, Boolean>,
    private val nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    private val checkingStatusMap: SnapshotStateMap<String, Boolean>,
    private val statusStates: SnapshotStateMap<String, Pair<String, Boolean>>,
    private val triggerClient: TriggerClient,
    private val devices: MutableState<List<DeviceConfig>>,
    private val appSettings: AppSettings,
    private val context: Context,
    private val requestBiometricAuth: (String, String, (Boolean) -> Unit) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val historyRepository: TriggerHistoryRepository,
    private val historyLogs: MutableState<List<TriggerLog>>,
    private val repository: DeviceRepository,
    private val isSyncing: MutableState<Boolean>,
    private val pagerState: PagerState,
) {
    /**
     * The operator form lets the instance be called directly as the pager's page content with the
     * scope and page index.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Example: with two devices, pages 0 and 1 take this branch, and page 2 or higher goes to
        // AddDevicePage. With an empty list, page 0 already shows the add page.
        if (page < devices.value.size) {
            val device = devices.value[page]
            // Comparing with true turns a missing map entry into false, so a device with no
            // recorded entry counts as idle and not checking.
            val nodeIsLoading = loadingStates[device.id] == true
            val nodeStatus = nodeStatuses[device.id]
            val isCheckingStatus = checkingStatusMap[device.id] == true
            // The status pair holds the message first and the active flag second. With no entry,
            // both values are null, and isErrorActive is passed on as a nullable Boolean.
            val errorMessage = statusStates[device.id]?.first
            val isErrorActive = statusStates[device.id]?.second
            // This is remembered with the device as key, so one ClearStatusAction instance
            // survives recompositions until the device value changes.
            val onResetErrorStatus = remember(device) { ClearStatusAction(statusStates, device) }
            // These handlers are not wrapped in remember, so new instances are created on every
            // recomposition of this page.
            val onRefreshStatus = RefreshStatusAction(device, nodeStatuses, checkingStatusMap, triggerClient, appSettings)
            val onActionClick = ExecuteActionHandler(device, appSettings, context, requestBiometricAuth, loadingStates, statusStates, coroutineScope, historyRepository, nodeStatuses, checkingStatusMap, triggerClient, historyLogs)
            val onDeleteDevice = DeleteDeviceHandler(repository, devices)
            val onSyncDevice = SyncAction(repository, isSyncing, triggerClient, context, devices)
            val onUpdateDevice = UpdateDeviceHandler(repository, devices, nodeStatuses, checkingStatusMap, triggerClient, appSettings)
            val onRequestBiometric = BiometricAuthAction(appSettings, context, requestBiometricAuth)
            DevicePage(
                device = device,
                isLoading = nodeIsLoading,
                status = nodeStatus,
                isCheckingStatus = isCheckingStatus,
                errorMessage = errorMessage,
                isErrorActive = isErrorActive,
                onResetErrorStatus = onResetErrorStatus,
                onRefreshStatus = onRefreshStatus,
                onActionClick = onActionClick,
                onDeleteDevice = onDeleteDevice,
                onSyncDevice = onSyncDevice,
                onUpdateDevice = onUpdateDevice,
                onRequestBiometric = onRequestBiometric
            )
        } else {
            // AddDeviceHandler also receives the pager state and coroutine scope, alongside the
            // repository, device list and status maps.
            AddDevicePage(
                triggerClient = triggerClient,
                onSave = AddDeviceHandler(repository, coroutineScope, devices, nodeStatuses, checkingStatusMap, triggerClient, appSettings, pagerState)
            )
        }
    }
}
