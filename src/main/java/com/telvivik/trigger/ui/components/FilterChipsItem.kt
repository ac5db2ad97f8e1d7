package com.telvivik.trigger.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.TextSecondary

// "All" chip: selected while no filter is set, clicking it clears both filters.
internal fun filterChipsItem(
    filterAction: MutableState<TriggerAction?>,
    filterSuccessOnly: MutableState<Boolean?>,
    logs: List<TriggerLog>,
): @Composable LazyItemScope.() -> Unit = {
    FilterChip(
        selected = filterAction.value == null && filterSuccessOnly.value == null,
        onClick = remember { ResetFiltersAction(filterAction, filterSuccessOnly) },
        label = allLogsLabel(logs),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = BgElevated,
            labelColor = TextSecondary,
            selectedContainerColor = GreenVibrant.copy(alpha = 0.2f),
            selectedLabelColor = GreenVibrant,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = filterAction.value == null && filterSuccessOnly.value == null,
            borderColor = BorderSubtle,
            selectedBorderColor = GreenVibrant.copy(alpha = 0.4f),
        ),
    )
}
