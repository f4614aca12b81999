package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

// Drives the card's entrance progress linearly to 1 over 350ms.
internal suspend fun animateEntrance(entrance: Animatable<Float, AnimationVector1D>) {
    // Suspends until finished or cancelled, starting from the Animatable's current value rather
    // than zero.
    entrance.animateTo(1f, tween(durationMillis = 350, easing = LinearEasing))
}
