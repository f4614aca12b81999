package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Draws a line of editor text in the storefront font, using the given colour,
// size, weight and modifier.
@Composable
private fun EditorText(text: String, ink: Color, size: Int, weight: FontWeight = FontWeight.Normal, modifier: Modifier = Modifier) {
    // The size is in sp, so it follows the user's font-scale setting; this TextStyle replaces the
    // theme's text style rather than merging with it.
    Text(
        text = text,
        modifier = modifier,
        color = ink,
        style = TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = storefrontFont)
    )
}
