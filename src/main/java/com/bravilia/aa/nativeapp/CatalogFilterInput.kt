/*
 * Draws one bound of a range filter as a rounded, tinted text field with a placeholder under it
 * while it is empty. The caller owns the text: each keystroke goes to onValueChange, and the field
 * shows only the value that is passed back in. The keyboard asks for decimal input unless the
 * caller picks another type.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One bound of a range filter: a one-line field with its placeholder ("от", "до"). */
@Composable
internal fun CatalogFilterInput(
    value: String,
    @StringRes placeholderRes: Int,
    colors: CatalogFilterColors,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Decimal,
    onValueChange: (String) -> Unit,
) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(colors.field).padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder and the field share this Box and both align to the start. The field
        // itself draws no background, so the placeholder shows through it until the first
        // character arrives through value.
        if (value.isEmpty()) Text(stringResource(placeholderRes), color = colors.muted, fontSize = 15.sp, fontFamily = storefrontFont)
        // Text goes to onValueChange exactly as typed. Checking that it is a number is left to the
        // caller.
        BasicTextField(
            value,
            onValueChange,
            Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = colors.ink, fontSize = 15.sp, fontFamily = storefrontFont),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(colors.ink),
        )
    }
}
