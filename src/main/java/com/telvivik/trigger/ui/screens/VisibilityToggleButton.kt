/*
 * Composable icon button that flips a shared visibility flag and picks its icon from that flag,
 * showing VisibilityOff while showKey is true and Visibility otherwise.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvivik.trigger.ui.theme.TextSecondary

class VisibilityToggleButton(private val showKey: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Tapping negates showKey, and the icon then recomposes from the new value.
        IconButton(onClick = { showKey.value = !showKey.value }) {
            Icon(
                if (showKey.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                null,
                tint = TextSecondary
            )
        }
    }
}
