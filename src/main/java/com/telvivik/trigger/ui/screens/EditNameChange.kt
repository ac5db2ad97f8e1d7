/*
 * Text-change callback that copies each new string into the shared name state.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class EditNameChange(private val editName: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        editName.value = text
    }
}
