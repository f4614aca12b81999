/*
 * Wraps Material Text so callers give colour, an integer size turned into sp, and weight in one
 * call; the font family is always storefrontFont.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** A one-style text in the app's face: colour, size in sp and weight given together. */
@Composable
internal fun AppText(
    text: String,
    color: Color,
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // A null align leaves Text's default alignment, and maxLines defaults to no limit.
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = storefrontFont,
        textAlign = align,
        maxLines = maxLines,
    )
}
