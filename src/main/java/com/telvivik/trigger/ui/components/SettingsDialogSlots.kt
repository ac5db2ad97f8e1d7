package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvivik.trigger.ui.theme.TextMuted

/** Shared composable lambdas used by the settings dialog. */
object SettingsDialogSlots {
    /**
     * Created once on first object access; the contentDescription lets screen readers announce the
     * close action.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = TextMuted)
    }

    // Content of the "Notification Settings" text button
    internal val notificationSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Notification Settings")
    }

    // Content of the "NFC Writer" button
    internal val nfcWriterButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "NFC Writer")
    }
}
