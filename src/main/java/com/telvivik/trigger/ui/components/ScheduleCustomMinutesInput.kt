/*
 * Handles custom-minutes text edits, keeping only digits and updating the shared minute count.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

class ScheduleCustomMinutesInput(
    private val customMinutesText: MutableState<String>,
    private val selectedMinutes: MutableState<Long>
) : (String) -> Unit {
    override fun invoke(text: String) {
        val filtered = text.filter { it.isDigit() }
        customMinutesText.value = filtered
        // Empty or over-long digit strings give null, so the previous minute count stays.
        filtered.toLongOrNull()?.let { selectedMinutes.value = it }
    }
}
