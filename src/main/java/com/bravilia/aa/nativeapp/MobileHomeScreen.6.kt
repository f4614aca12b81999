package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

// Blends the RGB channels of base towards target; the result is fully opaque.
private fun mixHomeColor(base: Color, target: Color, amount: Float): Color {
    // amount 0 gives base and 1 gives target; with 0.5, red 0.2 towards 0.8 becomes 0.5.
    return Color(
        red = base.red + (target.red - base.red) * amount,
        green = base.green + (target.green - base.green) * amount,
        blue = base.blue + (target.blue - base.blue) * amount
    )
}
