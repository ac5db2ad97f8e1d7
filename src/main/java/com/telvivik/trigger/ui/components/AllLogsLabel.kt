/*
 * Builds the label for the "All" filter chip, showing how many logs are in the list it is given.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telvivik.trigger.data.model.TriggerLog

internal fun allLogsLabel(
    logs: List<TriggerLog>,
): @Composable () -> Unit = {
    Text("All (${logs.size})", fontSize = 11.sp)
}
