/*
 * Click handler that opens the clear-history menu by setting its visibility state to true.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

internal class ShowClearMenuAction(
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMenu.value = true
    }
}
