package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Numeric mode gives one line with a decimal keyboard and a kg suffix. Otherwise the field is
 * fixed at two lines. Input is passed on unfiltered.
 */
@Composable
private fun PreorderEntry(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes hint: Int,
    @StringRes label: Int,
    colors: PreorderColors,
    enabled: Boolean,
    numeric: Boolean = false
) {
    val shape = RoundedCornerShape(15.dp)
    // This is resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val fieldLabel = stringResource(label)
    // The hint reuses these sizes so it lines up with the typed text.
    val fontSize = if (numeric) 27 else 17
    val lineHeight = if (numeric) 33 else 21
    val weight = if (numeric) FontWeight.Bold else FontWeight.Normal
    val horizontal = if (numeric) 16.7.dp else 12.7.dp
    // Clipping comes before background so the fill follows the rounded corners.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = numeric,
        minLines = if (numeric) 1 else 2,
        maxLines = if (numeric) 1 else 2,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        textStyle = preorderTextStyle(colors.title, fontSize, lineHeight, weight),
        cursorBrush = SolidColor(colors.calendarAccent),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.background)
            .border(0.7.dp, colors.border.copy(alpha = 0.50f), shape)
            .semantics { contentDescription = fieldLabel },
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take all width left over, which keeps the kg suffix
                // pinned to the end.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (value.isEmpty()) {
                        PreorderText(
                            text = stringResource(hint),
                            color = colors.secondary,
                            fontSize = fontSize,
                            lineHeight = lineHeight,
                            weight = if (numeric) FontWeight.Medium else FontWeight.Normal
                        )
                    }
                    // The hint is drawn first and the real text field second in the same box, so
                    // the field overlaps the hint. The hint shows only while the value is empty.
                    innerTextField()
                }
                if (numeric) {
                    Spacer(modifier = Modifier.width(8.dp))
                    PreorderText(
                        text = stringResource(R.string.culinary_preorder_kg),
                        color = colors.secondary,
                        fontSize = 18,
                        lineHeight = 22
                    )
                }
            }
        }
    )
}
