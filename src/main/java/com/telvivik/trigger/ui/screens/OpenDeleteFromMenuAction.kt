/*
 * Switches from the menu to the delete confirmation by closing the menu and then raising the
 * confirmation flag in the same call.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class OpenDeleteFromMenuAction(
    private val showMenu: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        showDeleteConfirm.value = true
    }
}
