/*
 * Callback taking an NfcTriggerPayload that ignores the payload and does nothing.
 */
package com.telvivik.trigger.ui.screens

import com.telvivik.trigger.nfc.NfcTriggerPayload

internal object StartNfcWritingNoop : (NfcTriggerPayload) -> Unit {
    override fun invoke(payload: NfcTriggerPayload) {}
}
