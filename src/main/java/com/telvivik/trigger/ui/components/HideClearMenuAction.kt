/*
 * Click handler that only hides the clear-history menu and clears nothing.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.runtime.MutableState

internal class HideClearMenuAction(
    private val showClearMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearMenu.value = false
    }
}
