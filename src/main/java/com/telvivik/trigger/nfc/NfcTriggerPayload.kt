package com.telvivik.trigger.nfc

import com.telvivik.trigger.network.TriggerAction

/**
 * What an NFC tag carries: the device's node (or id) and the action to run for it.
 */
data class NfcTriggerPayload(
    val nodeOrDeviceId: String,
    val action: TriggerAction
)
