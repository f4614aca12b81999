package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.Locale

private fun isIlliquidsChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setIlliquidsChecked(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

// Checking only sets the pending flag; unchecking saves at once.
private fun onIlliquidsCheckChanged(
    checked: Boolean,
    model: SessionViewModel,
    state: MutableState<Boolean>,
) {
    if (checked) {
        setIlliquidsChecked(state, true)
    } else {
        model.saveIlliquidsCheck()
    }
}

/**
 * Saves only when a check is pending; the flag is cleared first, so a repeated confirm saves
 * nothing.
 */
private fun onIlliquidsConfirmed(model: SessionViewModel, state: MutableState<Boolean>) {
    if (isIlliquidsChecked(state)) {
        setIlliquidsChecked(state, false)
        model.saveIlliquidsCheck()
    }
}

@Composable
private fun IlliquidText(
    text: String,
    tint: Color,
    size: Int,
    weight: FontWeight = FontWeight.Medium,
) {
    Text(
        text = text,
        color = tint,
        fontFamily = storefrontFont,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = (size + 3).sp,
    )
}

/**
 * Locale.ROOT keeps the dot separator on every device; 2.5 gives "2.50".
 */
fun illiquidsDecimal(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
