/*
 * Exposes endpoint syncing as a no-argument callback. Each call forwards the repository, syncing
 * flag, client, context and devices list to syncEndpoints, with true as the last argument.
 */
package com.telvivik.trigger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.DeviceConfig
import com.telvivik.trigger.data.repository.DeviceRepository
import com.telvivik.trigger.network.TriggerClient

class SyncAction(
    private val repository: DeviceRepository,
    private val isSyncing: MutableState<Boolean>,
    private val triggerClient: TriggerClient,
    private val context: Context,
    private val devices: MutableState<List<DeviceConfig>>,
) : () -> Unit {
    override fun invoke() {
        syncEndpoints(repository, isSyncing, triggerClient, context, devices, true)
    }
}
