/*
 * Closes the delete confirmation by clearing its shared flag, without deleting anything.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class DismissDeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
