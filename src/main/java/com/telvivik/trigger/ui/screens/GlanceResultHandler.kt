/*
 * Applies a status fetch result: a success replaces the stored status, a failure keeps the old
 * one, and the loading flag is always cleared.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.SysPulseStatus

class GlanceResultHandler(
    private val glanceStatus: MutableState<SysPulseStatus?>,
    private val glanceLoading: MutableState<Boolean>
) : (Result<SysPulseStatus>) -> Unit {
    override fun invoke(result: Result<SysPulseStatus>) {
        if (result.isSuccess) {
            glanceStatus.value = result.getOrNull()
        }
        glanceLoading.value = false
    }
}
