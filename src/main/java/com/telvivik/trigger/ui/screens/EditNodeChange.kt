/*
 * Text-change callback that stores each new string, untrimmed, in the shared node state.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class EditNodeChange(private val editNode: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        editNode.value = text
    }
}
