/*
 * Holds the NFC write dialog's close icon and button labels as composable lambdas in object
 * fields, so every use shares one lambda instance.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvivik.trigger.ui.theme.GreenVibrant
import com.telvivik.trigger.ui.theme.TextMuted
import com.telvivik.trigger.ui.theme.TextSecondary

/** Shared composable lambdas used by the NFC write dialog. */
object NfcWriteDialogSlots {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    /**
     * The RowScope receiver matches Material 3 button content slots, so this lambda can be passed
     * straight to a button.
     */
    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text("Done", color = GreenVibrant, fontWeight = FontWeight.Bold)
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = TextSecondary)
    }

    /**
     * Only this label sets a font size, 14 sp; the others inherit it.
     */
    internal val writeToTagButtonContent: @Composable RowScope.() -> Unit = {
        Text("Write to Tag", color = GreenVibrant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
