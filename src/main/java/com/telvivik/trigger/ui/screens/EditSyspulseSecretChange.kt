/*
 * Stores each new text value in editSyspulseSecret, which SaveDeviceEdits trims into
 * syspulseSecretKey.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class EditSyspulseSecretChange(private val editSyspulseSecret: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        editSyspulseSecret.value = text
    }
}
