/*
 * Click handler that makes its bound service operation the shared selected operation, with one
 * instance per listed option.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.ServiceOperation

class ScheduleOperationOption(
    private val op: ServiceOperation,
    private val selectedOp: MutableState<ServiceOperation>
) : () -> Unit {
    override fun invoke() {
        selectedOp.value = op
    }
}
