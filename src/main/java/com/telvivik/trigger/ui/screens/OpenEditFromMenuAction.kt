/*
 * Closes the menu and opens the edit dialog in one call, switching from one to the other.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class OpenEditFromMenuAction(
    private val showMenu: MutableState<Boolean>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        showEditDialog.value = true
    }
}
