/*
 * Click handler that closes the clear-history menu and then asks to clear logs older than 30 days.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

import java.util.concurrent.TimeUnit

internal class ClearOlderThan30DaysAction(
    private val onClearOlderThan: (Long) -> Unit,
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMenu.value = false
        // 30 days is 2,592,000,000 ms, which is past the Int maximum, so the callback needs a
        // Long.
        onClearOlderThan(TimeUnit.DAYS.toMillis(30))
    }
}
