/*
 * Closes the edit dialog by clearing its flag and leaves the edited field values untouched.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class DismissEditDialog(private val showEditDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = false
    }
}
