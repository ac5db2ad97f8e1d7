/*
 * Removes the status entry stored under one device's id. If there is no entry for that id, the map
 * is left unchanged.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telvivik.trigger.data.model.DeviceConfig
import kotlin.Pair

class ClearStatusAction(
    private val statusStates: SnapshotStateMap<String, Pair<String, Boolean>>,
    private val dev: DeviceConfig,
) : () -> Unit {
    override fun invoke() {
        statusStates.remove(dev.id)
    }
}
