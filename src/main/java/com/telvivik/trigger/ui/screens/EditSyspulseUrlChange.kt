/*
 * Stores each new text value in editSyspulseUrl, which SaveDeviceEdits trims before saving.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class EditSyspulseUrlChange(private val editSyspulseUrl: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        editSyspulseUrl.value = text
    }
}
