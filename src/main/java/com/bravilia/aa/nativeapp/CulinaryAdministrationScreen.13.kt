/*
 * Measures the optional label and the current value with a text measurer, then binary-searches a
 * font size that keeps the value on one line in the width left over. The derived style goes to a
 * single-line text field whose decoration box draws the rounded background, border and trailing
 * label. The measuring reruns on each recomposition, so every edit or width change derives the
 * size again.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the culinary admin input: a text field whose font size shrinks
// to fit the space left after an optional label.
@Composable
internal fun BoxWithConstraintsScope.culinaryAdminInputContent(
    showLabel: Boolean,
    label: String,
    value: String,
    style: TextStyle,
    field: CulinaryControlField,
    description: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    colors: PreorderColors,
    shape: RoundedCornerShape
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Label width in pixels, measured with the same colour, 15 size, 19 height and Medium weight
    // used to draw the label below; 0 when there is no label.
    val labelWidth = if (showLabel) {
        textMeasurer.measure(
            label,
            preorderTextStyle(colors.secondary, 15, 19, FontWeight.Medium),
            maxLines = 1
        ).size.width
    } else 0
    // The extra 10 dp when the label shows equals the label's start padding in the decoration row.
    val horizontalChrome = if (showLabel) 32.dp else 22.dp
    // Mixes dp converted to pixels with the label's pixel width; for example 200 dp max width at
    // density 2 with no label gives (200 − 22) × 2 = 356 px.
    val availableWidth = with(density) { (maxWidth - horizontalChrome).toPx() } - labelWidth
    var fontSize = 22.0f
    // With no room left, such as a very long label, the search is skipped and 22 sp stays.
    if (availableWidth > 0.0f) {
        val unconstrainedWidth = textMeasurer.measure(value, style, maxLines = 1).size.width
        // Shrinking only happens when the value overflows at the incoming style's size; otherwise
        // the size stays 22 sp.
        if (unconstrainedWidth > availableWidth) {
            var high = 22.0f
            var low = 1.0f
            // Eight halvings narrow the 21 sp range to about 0.08 sp; low only moves to sizes that
            // fit, so the result is the largest fitting candidate found, or 1 sp if none fit.
            repeat(8) {
                val candidate = (low + high) / 2.0f
                val measuredWidth = textMeasurer.measure(
                    value,
                    style.copy(fontSize = candidate.sp),
                    maxLines = 1
                ).size.width
                if (measuredWidth <= availableWidth) {
                    low = candidate
                } else {
                    high = candidate
                }
            }
            fontSize = low
        }
    }
    val inputStyle = style.copy(fontSize = fontSize.sp)

    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(24)) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = description },
        enabled = enabled,
        singleLine = true,
        textStyle = inputStyle,
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (field.decimals == 0) KeyboardType.Number else KeyboardType.Decimal
        ),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.background, shape)
                    .border(0.7.dp, colors.border.copy(alpha = 0.55f), shape)
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the text the width left after the label, so the label keeps its
                // natural width at the end.
                Box(modifier = Modifier.weight(1f)) {
                    inner()
                }
                if (showLabel) {
                    PreorderText(
                        label,
                        color = colors.secondary,
                        size = 15,
                        height = 19,
                        modifier = Modifier.padding(start = 10.dp),
                        weight = FontWeight.Medium
                    )
                }
            }
        }
    )
}
