/*
 * Shows a dialog of TriggerLog entries with action and success filters, a clear menu and a
 * scrollable list. The two filters and the menu flag are MutableState objects kept with remember;
 * they are handed, as state objects rather than values, to ShowClearMenuAction,
 * HideClearMenuAction, clearMenuContent, historyDialogFilterItems and clearHistoryFilters. Each
 * write to them recomposes the dialog, which reapplies the filters to logs. The dialog deletes
 * nothing itself: clearing is passed to the caller through onDeleteOlderThanDate, which takes a
 * Long, and onClearAll.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.theme.BgCard
import com.telvivik.trigger.ui.theme.BgSurface
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary
import com.telvivik.trigger.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * History of sent actions, newest first, filtered by action and by failed only. Every composable
 * slot without captures takes its content from HistoryDialogSlots.
 */
@Composable
fun HistoryDialog(
    logs: List<TriggerLog>,
    onDeleteOlderThanDate: (Long) -> Unit,
    onClearAll: () -> Unit,
    onDismiss: () -> Unit
) {
    // null means every action is shown.
    val filterAction = remember { mutableStateOf<TriggerAction?>(null) }
    // null disables this filter; true keeps only successful logs and false only failed ones.
    val filterSuccessOnly = remember { mutableStateOf<Boolean?>(null) }
    val showClearMenu = remember { mutableStateOf(false) }
    // Recomputed on each recomposition rather than remembered; newest first, so timestamps 100,
    // 300 and 200 display as 300, 200, 100.
    val filteredLogs = logs.filter { log ->
        (filterAction.value == null || log.action == filterAction.value) &&
            (filterSuccessOnly.value == null || log.isSuccess == filterSuccessOnly.value)
    }.sortedByDescending { it.timestamp }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = BgSurface, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Trigger History", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Box {
                        // ShowClearMenuAction receives the state object itself, so it can change
                        // the flag that expands the menu.
                        IconButton(
                            onClick = ShowClearMenuAction(showClearMenu),
                            content = HistoryDialogSlots.clearHistoryIcon
                        )
                        // Placing the menu in the same Box as the button anchors it at that
                        // button.
                        DropdownMenu(
                            expanded = showClearMenu.value,
                            onDismissRequest = HideClearMenuAction(showClearMenu),
                            content = clearMenuContent(onDeleteOlderThanDate, onClearAll, showClearMenu)
                        )
                    }
                    IconButton(onClick = onDismiss, content = HistoryDialogSlots.closeIcon)
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The helper gets the unfiltered logs as well as both filter states.
                    historyDialogFilterItems(filterAction, filterSuccessOnly, logs)
                }
                // heightIn caps the list at 420dp; longer histories scroll inside the dialog
                // instead of growing it.
                Column(
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The empty-history check comes first, so an empty log list never shows the
                    // no-match message or the reset button.
                    if (logs.isEmpty()) {
                        Text("No actions sent yet", color = TextMuted, fontSize = 13.sp)
                    } else if (filteredLogs.isEmpty()) {
                        Text("No logs match the filters", color = TextMuted, fontSize = 13.sp)
                        // Offered only when filters hide every entry, so the user can reset both
                        // filter states.
                        TextButton(
                            onClick = clearHistoryFilters(filterAction, filterSuccessOnly),
                            content = HistoryDialogSlots.clearFiltersButtonContent
                        )
                    } else {
                        // Rows sit in a plain Column, so every filtered log is composed at once,
                        // not lazily.
                        filteredLogs.forEach { log -> HistoryLogRow(log) }
                    }
                }
            }
        }
    }
}

/**
 * The when is exhaustive over TriggerAction, so adding an action stops compiling until it gets a
 * label here.
 */
@Composable
private fun HistoryLogRow(log: TriggerLog) {
    val actionName = when (log.action) {
        TriggerAction.POWER_ON -> "Power On"
        TriggerAction.REBOOT -> "Reboot"
        TriggerAction.POWER_OFF -> "Shutdown"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BgCard, RoundedCornerShape(12.dp))
            .border(1.dp, BorderSubtle, RoundedCornerShape(12.dp))
            .padding(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(actionName, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The status code is shown in both cases; only the word and the colour depend on
            // isSuccess.
            Text(
                if (log.isSuccess) "OK ${log.statusCode}" else "FAILED ${log.statusCode}",
                color = if (log.isSuccess) GreenVibrant else RedVibrant,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Text("${log.deviceName} (${log.node}) • ${log.source}", color = TextSecondary, fontSize = 11.sp)
        // A new formatter is built for each row on each composition; it uses the device's default
        // locale and time zone.
        Text(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(log.timestamp)), color = TextMuted, fontSize = 11.sp)
        Text(log.message, color = TextSecondary, fontSize = 12.sp)
    }
}
