/*
 * Click handler that closes the clear-history menu and then asks to clear logs older than 24
 * hours.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

import java.util.concurrent.TimeUnit

internal class ClearOlderThan24HoursAction(
    private val onClearOlderThan: (Long) -> Unit,
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMenu.value = false
        // The age is passed in milliseconds, so 24 hours becomes 86,400,000.
        onClearOlderThan(TimeUnit.HOURS.toMillis(24))
    }
}
