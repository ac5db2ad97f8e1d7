/*
 * Click handler that removes both filters by setting them to null.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

import com.telvivik.trigger.network.TriggerAction

internal class ResetFiltersAction(
    private val filterAction: MutableState<TriggerAction?>,
    private val filterSuccessOnly: MutableState<Boolean?>,
) : () -> Unit {
    /**
     * With both values null, the "All" chip counts as selected.
     */
    override fun invoke() {
        filterAction.value = null
        filterSuccessOnly.value = null
    }
}
