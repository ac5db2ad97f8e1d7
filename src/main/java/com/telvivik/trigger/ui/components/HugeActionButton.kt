/*
 * Draws a full-width tappable card with a gradient fill, a gradient border, an icon in a circle, a
 * title and subtitle, and a trailing spinner or chevron. One interaction source feeds both the
 * press-scale animation and the clickable's ripple, so holding the card shrinks it slightly. An
 * infinite transition pulses a glow alpha that colours the shadow only while the card is enabled
 * and not loading. The enabled flag dims the border, fill, icon and text, while the loading flag
 * blocks clicks and swaps the chevron for a progress indicator without dimming anything.
 */
package com.telvivik.trigger.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * gradientColors goes straight into Brush.linearGradient, which needs at least two colors when no
 * stops are given.
 */
@Composable
fun HugeActionButton(
    text: String,
    subtext: String,
    gradientColors: List<Color>,
    borderColor: Color,
    icon: ImageVector,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; it is handed to clickable below, which
    // is what emits the press events read on the next line.
    val interactionSource = remember { MutableInteractionSource() }
    // Press events only arrive while clickable is enabled, so during loading or when disabled this
    // stays false and the card never shrinks.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Smooth press scale animation
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.97f else 1.0f,
        animationSpec = tween(100, easing = FastOutSlowInEasing),
        label = "button_scale",
    )

    // Animate border alpha when disabled
    val borderAlpha by animateFloatAsState(
        targetValue = if (enabled) 1.0f else 0.25f,
        animationSpec = tween(durationMillis = 300),
        label = "border_alpha",
    )

    // Dim content when disabled
    val contentAlpha = if (enabled) 1.0f else 0.35f

    // One shape is shared by shadow, clip and border so their rounded outlines line up exactly.
    val buttonShape = RoundedCornerShape(20.dp)

    // Animated glow for ready-state
    val infiniteTransition = rememberInfiniteTransition(label = "glow")
    // Swings between 0.3 and 0.65 over 2000 ms each way, reversing, and keeps running even while
    // the glow is hidden.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.65f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow_alpha",
    )
    // Halving keeps the glow soft: at the peak the shadow color alpha is 0.65 × 0.5 = 0.325, at
    // the trough 0.15.
    val activeGlowColor = if (enabled && !isLoading) {
        borderColor.copy(alpha = glowAlpha * 0.5f)
    } else {
        // While loading, elevation is still 16 dp but a fully transparent color hides the shadow;
        // when disabled, elevation also drops to zero.
        borderColor.copy(alpha = 0f)
    }

    // Modifier order matters: scale comes first so the shadow, fill, border and touch area shrink
    // together; shadow precedes clip so it is not clipped away; padding comes last so only the
    // content is inset and the whole card stays tappable. When disabled, borderAlpha settles at
    // 0.25, giving border stops of 0.2, 0.05 and 0.125.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .shadow(
                elevation = if (enabled) 16.dp else 0.dp,
                shape = buttonShape,
                ambientColor = activeGlowColor,
                spotColor = activeGlowColor,
            )
            .clip(buttonShape)
            .background(
                brush = Brush.linearGradient(
                    colors = if (enabled) gradientColors else gradientColors.map { it.copy(alpha = 0.2f) },
                ),
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    colors = listOf(
                        borderColor.copy(alpha = borderAlpha * 0.8f),
                        borderColor.copy(alpha = borderAlpha * 0.2f),
                        borderColor.copy(alpha = borderAlpha * 0.5f),
                    ),
                ),
                shape = buttonShape,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = @Suppress("DEPRECATION_ERROR") rememberRipple(
                    color = borderColor.copy(alpha = 0.4f),
                ),
                enabled = enabled && !isLoading,
                onClick = onClick,
            )
            .padding(horizontal = 24.dp, vertical = 20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceBetween pins the trailing spinner or chevron to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the icon and text all leftover width, so the trailing indicator
            // keeps its natural size and long text wraps inside this group.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Icon in glowing circle — respects disabled state
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    borderColor.copy(alpha = if (enabled) 0.25f else 0.08f),
                                    Color.Transparent,
                                ),
                            ),
                            shape = CircleShape,
                        )
                        .border(
                            width = 1.dp,
                            color = borderColor.copy(alpha = if (enabled) 0.4f else 0.1f),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The title doubles as the icon's content description.
                    Icon(
                        imageVector = icon,
                        contentDescription = text,
                        modifier = Modifier.size(26.dp),
                        tint = borderColor.copy(alpha = contentAlpha),
                    )
                }

                Spacer(modifier = Modifier.width(18.dp))

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = text,
                        color = Color.White.copy(alpha = contentAlpha),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    // Subtitle alpha is 0.6 when enabled and 0.35 × 0.6 = 0.21 when disabled.
                    Text(
                        text = subtext,
                        color = Color.White.copy(alpha = contentAlpha * 0.6f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                    )
                }
            }

            // Loading wins over enabled; a disabled card that is not loading shows nothing on the
            // right.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = borderColor,
                    strokeWidth = 2.5.dp,
                    trackColor = borderColor.copy(alpha = 0.2f),
                )
            } else if (enabled) {
                // Fixed half alpha with no contentAlpha factor, since this branch only runs when
                // enabled.
                Text(
                    text = "›",
                    color = borderColor.copy(alpha = 0.5f),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                )
            }
        }
    }
}
