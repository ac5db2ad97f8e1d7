/*
 * Click handler that switches the action filter between POWER_ON and no filter.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

import com.telvivik.trigger.network.TriggerAction

internal class TogglePowerOnFilterAction(
    private val filterAction: MutableState<TriggerAction?>,
) : () -> Unit {
    override fun invoke() {
        // If a different action is selected, a click changes the filter to POWER_ON rather than
        // clearing it.
        filterAction.value =
            if (filterAction.value == TriggerAction.POWER_ON) null else TriggerAction.POWER_ON
    }
}
