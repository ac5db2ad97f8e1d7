/*
 * Writes each new text value into editR2Url, which SaveDeviceEdits trims on save.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.runtime.MutableState

class EditR2UrlChange(private val editR2Url: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        editR2Url.value = text
    }
}
