/*
 * Binds one device and the shared screen state into a (TriggerAction) -> Unit callback, so a UI
 * element can fire an action by passing only the action. Each call forwards every captured
 * dependency, plus the bound device and the given action, to executeAction, which does the work.
 * The handler holds no state of its own beyond these references.
 */
package com.telvivik.trigger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.AppSettings
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.network.NodeStatus
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.network.TriggerClient
import kotlinx.coroutines.CoroutineScope
import kotlin.Pair

class ExecuteActionHandler(
    private val dev: DeviceConfig,
    private val appSettings: AppSettings,
    private val context: Context,
    private val requestBiometricAuth: (String, String, (Boolean) -> Unit) -> Unit,
    private val loadingStates: SnapshotStateMap<String, Boolean>,
    private val statusStates: SnapshotStateMap<String, Pair<String, Boolean>>,
    private val coroutineScope: CoroutineScope,
    private val historyRepository: TriggerHistoryRepository,
    private val nodeStatuses: SnapshotStateMap<String, NodeStatus>,
    private val checkingStatusMap: SnapshotStateMap<String, Boolean>,
    private val triggerClient: TriggerClient,
    private val historyLogs: MutableState<List<TriggerLog>>,
) : (TriggerAction) -> Unit {
    override fun invoke(action: TriggerAction) {
        // Arguments are passed by position, so this order must match executeAction's parameter
        // list. The device and the action come last, after the shared state maps, repositories and
        // services.
        executeAction(
            appSettings,
            context,
            requestBiometricAuth,
            loadingStates,
            statusStates,
            coroutineScope,
            historyRepository,
            nodeStatuses,
            checkingStatusMap,
            triggerClient,
            historyLogs,
            dev,
            action,
        )
    }
}
