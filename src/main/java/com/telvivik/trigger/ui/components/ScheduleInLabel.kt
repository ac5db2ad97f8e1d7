/*
 * Shows a bold label of the selected minute count that can only be called with a RowScope
 * receiver, so it is placed inside a row.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

class ScheduleInLabel(
    private val selectedMinutes: MutableState<Long>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here recomposes the label whenever the minutes change.
        Text("Schedule in ${selectedMinutes.value}m", color = Color(0xFF38BDF8), fontWeight = FontWeight.Bold)
    }
}
