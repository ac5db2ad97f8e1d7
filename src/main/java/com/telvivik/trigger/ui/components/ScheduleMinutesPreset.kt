/*
 * Click handler for a fixed preset that stores its minutes as the shared selection.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

class ScheduleMinutesPreset(
    private val mins: Long,
    private val selectedMinutes: MutableState<Long>,
    private val customMinutesText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedMinutes.value = mins
        // Clearing the custom text stops it showing a number that no longer matches.
        customMinutesText.value = ""
    }
}
