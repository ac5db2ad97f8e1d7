/*
 * Confirm handler that passes the selected operation and delay to the caller's callback.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.ServiceOperation

class ScheduleServiceDialogConfirm(
    private val onConfirm: (ServiceOperation, Long) -> Unit,
    private val selectedMinutes: MutableState<Long>,
    private val selectedOp: MutableState<ServiceOperation>
) : () -> Unit {
    override fun invoke() {
        // Minutes become seconds, so 5 minutes gives 300, and both states are read at click time
        // to get the latest selections.
        val delaySeconds = selectedMinutes.value * 60
        onConfirm(selectedOp.value, delaySeconds)
    }
}
