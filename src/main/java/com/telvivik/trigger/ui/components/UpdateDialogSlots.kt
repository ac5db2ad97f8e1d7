package com.telvivik.trigger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telvivik.trigger.ui.theme.TextSecondary

/**
 * One shared instance; reassigning laterButtonContent changes this content everywhere in the
 * module that reads it.
 */
object UpdateDialogSlots {
    // Content of the update dialog's "Later" text button
    internal var laterButtonContent: @Composable RowScope.() -> Unit = {
        Text("Later", fontWeight = FontWeight.Medium, color = TextSecondary)
    }
}
