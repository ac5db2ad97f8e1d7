/*
 * Renders the top bar action icons, each a 30 dp IconButton with no content description. The
 * update icon appears only while availableUpdate holds a release. The update and settings icons
 * only set a dialog flag held in shared MutableState. The refresh icon hands its click to a
 * handler built from the coroutine scope, the pager state and the device count.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.data.repository.TriggerHistoryRepository
import com.telvivik.trigger.update.ReleaseInfo

import kotlinx.coroutines.CoroutineScope

// TopAppBar の actions に並ぶボタン群
@Composable
internal fun RowScope.MainScreenTopBarActions(
    availableUpdate: MutableState<ReleaseInfo?>,
    showUpdateDialog: MutableState<Boolean>,
    historyRepository: TriggerHistoryRepository,
    historyLogs: MutableState<List<TriggerLog>>,
    showHistoryDialog: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    devices: MutableState<List<DeviceConfig>>
) {
    // 更新がある場合のみ表示
    if (availableUpdate.value != null) {
        // The click lambda is remembered, so the same instance is reused across recompositions; it
        // captures the MutableState, so it still writes the current flag.
        val onUpdateClick = remember { { showUpdateDialog.value = true } }
        IconButton(onClick = onUpdateClick, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.SystemUpdate, contentDescription = null)
        }
    }
    // Reading the logs first means the history dialog opens with the repository's current list
    // rather than the last loaded copy.
    IconButton(onClick = { historyLogs.value = historyRepository.getLogs(); showHistoryDialog.value = true }, modifier = Modifier.size(30.dp)) {
        Icon(Icons.Filled.History, contentDescription = null)
    }
    val onSettingsClick = remember { { showSettingsDialog.value = true } }
    IconButton(onClick = onSettingsClick, modifier = Modifier.size(30.dp)) {
        Icon(Icons.Filled.Settings, contentDescription = null)
    }
    // The handler is built again on each recomposition with the current device count, so it
    // follows changes to devices.
    IconButton(onClick = ScrollToPageLauncher(coroutineScope, pagerState, devices.value.size), modifier = Modifier.size(30.dp)) {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }
}
