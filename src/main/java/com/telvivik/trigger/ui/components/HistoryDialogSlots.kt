/*
 * Fixed composable lambdas, each built once when the object is first used: icons, clear-menu
 * texts, filter-chip labels and one button's content, all styled from the app theme colours. A
 * caller passes them straight into component slots, so the same lambda instance is reused on every
 * recomposition. Only the last one runs with a receiver, RowScope.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.RedVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextPrimary

/** Shared composable lambdas used by the history dialog. */
object HistoryDialogSlots {
    // Icon of the button that opens the clear menu
    internal val clearHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteSweep, contentDescription = "Clear history", tint = TextMuted)
    }

    /**
     * The 24-hour, 7-day and 30-day items share one style (13 sp, TextPrimary). Only the label
     * names the age limit, so whatever the menu does on click must match the wording.
     */
    internal val clearOlderThan24HoursText: @Composable () -> Unit = {
        Text("Clear older than 24 hours", color = TextPrimary, fontSize = 13.sp)
    }

    internal val clearOlderThan7DaysText: @Composable () -> Unit = {
        Text("Clear older than 7 days", color = TextPrimary, fontSize = 13.sp)
    }

    internal val clearOlderThan30DaysText: @Composable () -> Unit = {
        Text("Clear older than 30 days", color = TextPrimary, fontSize = 13.sp)
    }

    /**
     * Red and bold, unlike the three age-limited items, because this entry removes every record.
     */
    internal val clearAllHistoryText: @Composable () -> Unit = {
        Text("Clear all history", color = RedVibrant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    /**
     * No colour is set on the chip labels, so Text falls back to the chip's content colour and
     * follows its selected or unselected state.
     */
    internal val powerOnChipLabel: @Composable () -> Unit = {
        Text("Power On", fontSize = 11.sp)
    }

    internal val rebootChipLabel: @Composable () -> Unit = {
        Text("Reboot", fontSize = 11.sp)
    }

    internal val shutdownChipLabel: @Composable () -> Unit = {
        Text("Shutdown", fontSize = 11.sp)
    }

    internal val failedOnlyChipLabel: @Composable () -> Unit = {
        Text("Failed only", fontSize = 11.sp)
    }

    /**
     * The RowScope receiver lets this fit a slot typed RowScope.() -> Unit, such as a Material3
     * Button's content.
     */
    internal val clearFiltersButtonContent: @Composable RowScope.() -> Unit = {
        Text("Clear filters", color = GreenVibrant, fontWeight = FontWeight.Bold)
    }
}
