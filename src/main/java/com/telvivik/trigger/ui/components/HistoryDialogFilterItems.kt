package com.telvivik.trigger.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.theme.amberVibrant
import com.telvivik.trigger.ui.theme.bgElevated
import com.telvivik.trigger.ui.theme.borderSubtle
import com.telvivik.trigger.ui.theme.greenVibrant
import com.telvivik.trigger.ui.theme.redVibrant
import com.telvivik.trigger.ui.theme.textSecondary

/**
 * Emits the header and then one lazy item per chip, in fixed order. The action filter and the
 * failed-only filter are separate states, so they can be combined.
 */
internal fun LazyListScope.historyDialogFilterItems(
    filterAction: MutableState<TriggerAction?>,
    filterSuccessOnly: MutableState<Boolean?>,
    logs: List<TriggerLog>,
) {
    // Filter header
    item {
        // The header receives the same state holders as the chips, so it sees their current
        // values.
        historyDialogFilterHeader(filterAction, filterSuccessOnly, logs)
    }

    // ── POWER ON chip
    item {
        // Tapping the selected chip resets the filter to null, showing all actions. Tapping
        // another chip replaces the value, so at most one action filter is active.
        FilterChip(
            selected = filterAction.value == TriggerAction.POWER_ON,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.POWER_ON) null else TriggerAction.POWER_ON },
            label = {},
            colors = FilterChipDefaults.filterChipColors(
                containerColor = bgElevated,
                labelColor = textSecondary,
                selectedContainerColor = greenVibrant.copy(alpha = 0.2f),
                selectedLabelColor = greenVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = borderSubtle,
                selectedBorderColor = greenVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.POWER_ON,
            )
        )
    }

    // ── REBOOT chip
    item {
        // Same toggle as POWER ON, in amber.
        FilterChip(
            selected = filterAction.value == TriggerAction.REBOOT,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.REBOOT) null else TriggerAction.REBOOT },
            label = {},
            colors = FilterChipDefaults.filterChipColors(
                containerColor = bgElevated,
                labelColor = textSecondary,
                selectedContainerColor = amberVibrant.copy(alpha = 0.2f),
                selectedLabelColor = amberVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = borderSubtle,
                selectedBorderColor = amberVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.REBOOT,
            )
        )
    }

    // ── POWER OFF chip
    item {
        // Uses red, like the failed-only chip.
        FilterChip(
            selected = filterAction.value == TriggerAction.POWER_OFF,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.POWER_OFF) null else TriggerAction.POWER_OFF },
            label = {},
            colors = FilterChipDefaults.filterChipColors(
                containerColor = bgElevated,
                labelColor = textSecondary,
                selectedContainerColor = redVibrant.copy(alpha = 0.2f),
                selectedLabelColor = redVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = borderSubtle,
                selectedBorderColor = redVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.POWER_OFF,
            )
        )
    }

    // ── FAILED ONLY chip
    item {
        // Failed-only filter is tri-state: null means no success filter and false means failures
        // only. This chip toggles only between false and null, never to true.
        FilterChip(
            selected = filterSuccessOnly.value == false,
            onClick = { filterSuccessOnly.value = if (filterSuccessOnly.value == false) null else false },
            label = {},
            colors = FilterChipDefaults.filterChipColors(
                containerColor = bgElevated,
                labelColor = textSecondary,
                selectedContainerColor = redVibrant.copy(alpha = 0.2f),
                selectedLabelColor = redVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = borderSubtle,
                selectedBorderColor = redVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterSuccessOnly.value == false,
            )
        )
    }
}
