/*
 * Suspends the caller while the given animatable runs up to 1f over 400 milliseconds.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun instructionFadeIn(fade: Animatable<Float, AnimationVector1D>) {
    // The easing starts fast and slows toward the end; animateTo returns once the target is
    // reached.
    fade.animateTo(1f, tween(400, easing = LinearOutSlowInEasing))
}
