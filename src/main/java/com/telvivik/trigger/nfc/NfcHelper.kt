/*
 * Encodes, writes and reads NFC tags that carry a trigger. createNdefMessage packs a node or
 * device id and a TriggerAction into one MIME record, writeTag stores it on a tag, and
 * parseTriggerPayload decodes it from an incoming intent. While foreground dispatch is enabled,
 * discovered tags are routed to the given activity, so Android requires enableForegroundDispatch
 * from the resumed activity and disableForegroundDispatch before it pauses.
 */
package com.telvivik.trigger.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import com.telvivik.trigger.network.TriggerAction

/**
 * Tags hold one MIME record of type [MIME_TYPE] whose payload is "<node or id>|<ACTION>" in UTF-8;
 * the manifest's NDEF_DISCOVERED filter matches that type.
 */
object NfcHelper {
    const val MIME_TYPE = "application/vnd.com.telvivik.trigger"

    fun isNfcSupported(context: Context): Boolean = NfcAdapter.getDefaultAdapter(context) != null

    fun enableForegroundDispatch(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        // The PendingIntent targets the same activity; SINGLE_TOP lets an instance already on top
        // receive the tag through onNewIntent instead of a new instance starting.
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From Android 12 a PendingIntent must declare mutability, and it has to be mutable so the
        // system can add the tag extras to it.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Null intent filters and tech lists ask the system to deliver every discovered tag to
        // this activity.
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null)
    }

    fun disableForegroundDispatch(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableForegroundDispatch(activity)
    }

    fun createNdefMessage(nodeOrDeviceId: String, action: TriggerAction): NdefMessage =
        NdefMessage(NdefRecord.createMime(MIME_TYPE, "$nodeOrDeviceId|${action.name}".toByteArray(Charsets.UTF_8)))

    /**
     * Writes to an NDEF tag, or formats a blank one with the message; a read-only or too small tag
     * is a failure with a message.
     */
    fun writeTag(tag: Tag, message: NdefMessage): Result<Unit> = runCatching {
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            ndef.connect()
            try {
                check(ndef.isWritable) { "Tag is read-only" }
                // byteArrayLength is the size of the whole encoded message, so the check compares
                // it against the tag's total capacity.
                check(ndef.maxSize >= message.byteArrayLength) {
                    "Tag too small: ${message.byteArrayLength} bytes needed, ${ndef.maxSize} available"
                }
                ndef.writeNdefMessage(message)
            } finally {
                // Closing in finally releases the tag connection even when a check above fails.
                ndef.close()
            }
        } else {
            // A tag supporting neither Ndef nor NdefFormatable fails with this message.
            val formatable = NdefFormatable.get(tag) ?: throw IllegalStateException("Tag does not support NDEF")
            formatable.connect()
            try {
                // format writes the message as part of formatting, so no separate write is needed.
                formatable.format(message)
            } finally {
                formatable.close()
            }
        }
    }

    fun parseTriggerPayload(intent: Intent): NfcTriggerPayload? {
        if (intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED) return null
        // Android 13 added the typed overload; older versions use the deprecated untyped one.
        val messages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        } ?: return null
        // Records from all messages are scanned and the first with the matching MIME type wins;
        // any other records are ignored.
        val record = messages.filterIsInstance<NdefMessage>().flatMap { it.records.asList() }
            .firstOrNull { it.toMimeType() == MIME_TYPE } ?: return null
        val parts = String(record.payload, Charsets.UTF_8).split("|")
        // A payload must split into exactly two parts with a non-blank id: "node1|REBOOT" gives
        // ("node1", REBOOT), while "node1|reboot" fails because the action match is
        // case-sensitive.
        if (parts.size != 2 || parts[0].isBlank()) return null
        val action = TriggerAction.values().firstOrNull { it.name == parts[1] } ?: return null
        return NfcTriggerPayload(parts[0], action)
    }
}
