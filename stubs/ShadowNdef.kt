// Stand-in for an NFC tag (a device): Robolectric shadows of android.nfc.tech.Ndef and its base
// class that keep the written message per tag id instead of talking to the NFC service.
package com.telvivik.trigger

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(Ndef::class)
class ShadowNdef : ShadowBasicTagTechnology() {
    @RealObject private lateinit var ndef: Ndef

    @Implementation
    fun writeNdefMessage(message: NdefMessage) {
        written[ndef.tag.id.toList()] = message
    }

    companion object {
        /** Messages written so far, by tag id. */
        val written = mutableMapOf<List<Byte>, NdefMessage>()

        /** A blank NDEF tag as a reader would hand it over. */
        fun tag(id: ByteArray, maxSize: Int = 512, writable: Boolean = true): Tag {
            val extras = Bundle().apply {
                putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
                putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
                putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            }
            return Tag.createMockTag(id, intArrayOf(android.nfc.tech.TagTechnology.NDEF), arrayOf(extras), 0L)
        }
    }
}

@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowBasicTagTechnology {
    private var connected = false

    @Implementation fun connect() { connected = true }
    @Implementation fun close() { connected = false }
    @Implementation fun isConnected(): Boolean = connected
}
