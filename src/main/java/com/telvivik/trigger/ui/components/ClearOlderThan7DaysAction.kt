/*
 * Click handler that closes the clear-history menu and then asks to clear logs older than 7 days.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

import java.util.concurrent.TimeUnit

internal class ClearOlderThan7DaysAction(
    private val onClearOlderThan: (Long) -> Unit,
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMenu.value = false
        // 7 days becomes 604,800,000 ms.
        onClearOlderThan(TimeUnit.DAYS.toMillis(7))
    }
}
