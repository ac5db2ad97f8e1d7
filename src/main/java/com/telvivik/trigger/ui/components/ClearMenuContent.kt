package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Items of the clear-history dropdown menu; each one closes the menu before clearing.
internal fun clearMenuContent(
    onClearOlderThan: (Long) -> Unit,
    onClearAll: () -> Unit,
    showClearMenu: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text("Older than 24 hours") },
        onClick = remember(onClearOlderThan) { ClearOlderThan24HoursAction(onClearOlderThan, showClearMenu) },
    )
    DropdownMenuItem(
        text = { Text("Older than 7 days") },
        onClick = remember(onClearOlderThan) { ClearOlderThan7DaysAction(onClearOlderThan, showClearMenu) },
    )
    DropdownMenuItem(
        text = { Text("Older than 30 days") },
        onClick = remember(onClearOlderThan) { ClearOlderThan30DaysAction(onClearOlderThan, showClearMenu) },
    )
    DropdownMenuItem(
        text = { Text("Clear all") },
        onClick = remember(onClearAll) { ClearAllAction(onClearAll, showClearMenu) },
    )
}
