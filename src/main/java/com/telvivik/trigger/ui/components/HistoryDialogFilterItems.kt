/*
 * Adds the history dialog's filter controls to a lazy list: a header item, then four toggle chips,
 * each in its own list item. The three action chips share one MutableState, so at most one action
 * is selected at a time. Tapping the selected chip clears the state to null, and tapping another
 * chip replaces the value. The failed-only chip drives a separate nullable Boolean, where null
 * means no success filter and false means failures only, so it combines with any action choice.
 * All chips read and write the caller's state holders directly, and clearHistoryFilters resets
 * both to null.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.MutableState
import com.telvivik.trigger.data.model.TriggerLog
import com.telvivik.trigger.network.TriggerAction
import com.telvivik.trigger.ui.theme.AmberVibrant
import com.telvivik.trigger.ui.theme.BgElevated
import com.telvivik.trigger.ui.theme.BorderSubtle
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextSecondary

/**
 * The caller owns both state holders. Because each item lambda reads their values, a change
 * recomposes the chips and the header that depend on it. logs is passed only to the header.
 */
internal fun LazyListScope.historyDialogFilterItems(
    filterAction: MutableState<TriggerAction?>,
    filterSuccessOnly: MutableState<Boolean?>,
    logs: List<TriggerLog>,
) {
    // Filter header
    // The header receives the same state holders as the chips, so it sees their current values.
    item(content = filterChipsItem(filterAction, filterSuccessOnly, logs))

    // ── POWER ON chip
    item {
        // Example: with filterAction at REBOOT, a tap sets POWER_ON, and a second tap sets null so
        // no action filter applies. The border's selected flag repeats the chip's own test so the
        // border and fill colors switch together.
        FilterChip(
            selected = filterAction.value == TriggerAction.POWER_ON,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.POWER_ON) null else TriggerAction.POWER_ON },
            label = HistoryDialogSlots.powerOnChipLabel,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = BgElevated,
                labelColor = TextSecondary,
                selectedContainerColor = GreenVibrant.copy(alpha = 0.2f),
                selectedLabelColor = GreenVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = BorderSubtle,
                selectedBorderColor = GreenVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.POWER_ON,
            )
        )
    }

    // ── REBOOT chip
    item {
        // Uses the same toggle rule as the POWER ON chip, keyed to REBOOT and shown in amber.
        FilterChip(
            selected = filterAction.value == TriggerAction.REBOOT,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.REBOOT) null else TriggerAction.REBOOT },
            label = HistoryDialogSlots.rebootChipLabel,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = BgElevated,
                labelColor = TextSecondary,
                selectedContainerColor = AmberVibrant.copy(alpha = 0.2f),
                selectedLabelColor = AmberVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = BorderSubtle,
                selectedBorderColor = AmberVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.REBOOT,
            )
        )
    }

    // ── POWER OFF chip
    item {
        // The chip labelled by shutdownChipLabel toggles POWER_OFF and shares its red colors with
        // the failed-only chip.
        FilterChip(
            selected = filterAction.value == TriggerAction.POWER_OFF,
            onClick = { filterAction.value = if (filterAction.value == TriggerAction.POWER_OFF) null else TriggerAction.POWER_OFF },
            label = HistoryDialogSlots.shutdownChipLabel,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = BgElevated,
                labelColor = TextSecondary,
                selectedContainerColor = RedVibrant.copy(alpha = 0.2f),
                selectedLabelColor = RedVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = BorderSubtle,
                selectedBorderColor = RedVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterAction.value == TriggerAction.POWER_OFF,
            )
        )
    }

    // ── FAILED ONLY chip
    item {
        // Only false selects this chip. If filterSuccessOnly holds true, the chip shows as
        // unselected and a tap sets it to false instead of clearing it. A tap while it is false
        // restores null.
        FilterChip(
            selected = filterSuccessOnly.value == false,
            onClick = { filterSuccessOnly.value = if (filterSuccessOnly.value == false) null else false },
            label = HistoryDialogSlots.failedOnlyChipLabel,
            colors = FilterChipDefaults.filterChipColors(
                containerColor = BgElevated,
                labelColor = TextSecondary,
                selectedContainerColor = RedVibrant.copy(alpha = 0.2f),
                selectedLabelColor = RedVibrant,
            ),
            border = FilterChipDefaults.filterChipBorder(
                borderColor = BorderSubtle,
                selectedBorderColor = RedVibrant.copy(alpha = 0.4f),
                enabled = true,
                selected = filterSuccessOnly.value == false,
            )
        )
    }
}
