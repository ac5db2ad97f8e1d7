/*
 * Handles a confirmed delete: it hides the confirmation flag first, then passes the held device to
 * the delete callback.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.DeviceConfig

class DeleteDeviceAction(
    private val onDelete: (DeviceConfig) -> Unit,
    private val device: DeviceConfig,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        onDelete(device)
    }
}
