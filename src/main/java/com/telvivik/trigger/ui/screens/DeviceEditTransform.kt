/*
 * Supplies one content transition for animated state keyed by a Boolean, Boolean, String triple,
 * where incoming content fades in over 300 ms while outgoing content fades out over 200 ms.
 */
package com.telvivik.trigger.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

object DeviceEditTransform : (AnimatedContentTransitionScope<Triple<Boolean, Boolean, String>>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Triple<Boolean, Boolean, String>>): ContentTransform {
        return fadeIn(animationSpec = tween(300)) togetherWith
                fadeOut(animationSpec = tween(200))
    }
}
