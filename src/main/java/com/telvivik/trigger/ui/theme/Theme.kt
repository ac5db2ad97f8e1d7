/*
 * Wraps UI content in a Material 3 theme that always applies one dark color scheme built from the
 * palette vals; there is no light or dynamic variant.
 */
package com.telvivik.trigger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here, such as error, keep the dark defaults that darkColorScheme supplies.
 */
private val DarkColorScheme = darkColorScheme(
    primary            = GreenVibrant,
    onPrimary          = Color.White,

    secondary          = AmberVibrant,
    onSecondary        = Color.White,

    tertiary           = RedVibrant,
    onTertiary         = Color.White,

    background         = BgBase,
    onBackground       = TextPrimary,

    surface            = BgSurface,
    onSurface          = TextPrimary,
    surfaceVariant     = BgElevated,

    outline            = BorderDefault,
)

@Composable
fun TelviVikTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content     = content
    )
}
