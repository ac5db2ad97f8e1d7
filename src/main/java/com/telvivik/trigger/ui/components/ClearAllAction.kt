/*
 * Click handler that closes the clear-history menu and then asks for all logs to be removed.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

internal class ClearAllAction(
    private val onClearAll: () -> Unit,
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden before the callback runs, so it is already closed while the clear
        // happens.
        showClearMenu.value = false
        onClearAll()
    }
}
