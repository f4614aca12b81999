/*
 * Renders parts of a culinary control admin form in Jetpack Compose: a bordered chip showing a
 * preparation code, and a layout that pairs caller-supplied label content with a numeric input for
 * one CulinaryControlField. The fields layout reads the current text from a map keyed by field and
 * reports each edit back with its field attached, so the caller owns the values. The input builds
 * its label and error flag from the field and its text. The input's width and position change with
 * the available width and the font scale.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws the watermark and the code text inside one rounded, bordered surface capped at 32 dp high,
 * with the text held to a single line.
 */
@Composable
private fun CulinaryAdminCodeChip(
    text: String,
    colors: PreorderColors,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .heightIn(max = 32.dp)
            .semantics {
                // The spoken description uses the text as passed, while the visible text below is
                // uppercased.
                contentDescription = "Preparation code $text"
            },
        shape = RoundedCornerShape(10.dp),
        color = colors.shell,
        border = BorderStroke(1.dp, colors.line),
    ) {
        AteliePersianWatermark(
            modifier = Modifier.padding(start = 16.dp),
            size = 26f,
        )
        Text(
            text = text.uppercase(FrenchLocale),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp,
            color = colors.chipText,
            fontFamily = interFontFamily(),
            maxLines = 1,
            letterSpacing = 0.6.sp,
        )
    }
}

@Composable
private fun CulinaryAdminFieldsContent(
    field: CulinaryControlField,
    values: Map<CulinaryControlField, String>,
    enabled: Boolean,
    colors: PreorderColors,
    onValueChange: (CulinaryControlField, String) -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val scale = LocalDensity.current.fontScale
        // Put the input below its label when the row is narrow or the font is scaled up.
        val stackFields = maxWidth < 230.dp || (17 * scale) > 24f
        if (stackFields) {
            Column(
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                content()
                // A field missing from the map shows as empty text, which CulinaryAdminInput then
                // flags as errored.
                CulinaryAdminInput(
                    field = field,
                    value = values[field].orEmpty(),
                    enabled = enabled,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                    onValueChange = { onValueChange(field, it) },
                )
            }
        } else {
            // The Minimum input gets a wider base width than the other fields.
            val fieldWidth = if (field == CulinaryControlField.Minimum) 122.dp else 104.dp
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // weight(1f) gives the label content all the width left after the input and the
                // spacing.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    content()
                }
                // The input width grows with the font scale, clamped to 1–1.4×. A Minimum field at
                // scale 1.3 gets 122 × 1.3 ≈ 158.6 dp, while at scale 0.85 it stays at 122 dp.
                CulinaryAdminInput(
                    field = field,
                    value = values[field].orEmpty(),
                    enabled = enabled,
                    colors = colors,
                    modifier = Modifier.width(fieldWidth * scale.coerceIn(1f, 1.4f)),
                    onValueChange = { onValueChange(field, it) },
                )
            }
        }
    }
}

@Composable
private fun CulinaryAdminInput(
    field: CulinaryControlField,
    value: String,
    enabled: Boolean,
    colors: PreorderColors,
    modifier: Modifier = Modifier,
    amountLabel: Boolean = false,
    labelOverride: String? = null,
    onValueChange: (String) -> Unit,
) {
    // An explicit labelOverride wins over amountLabel. The calls in this file pass neither, so
    // they get the per-field label.
    val label = labelOverride
        ?: if (amountLabel) "Remaining amount" else culinaryControlValueLabel(field)
    val numericValue = value.toIntOrNull()
    // The input is flagged as errored when it is disabled, when its text is not an integer (empty
    // text included), or when the number lies outside culinaryControlBounds for the field.
    val outsideBounds = !enabled ||
        numericValue == null ||
        (numericValue !in culinaryControlBounds(field))
    CompactNumberInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        minimumValue = 1,
        maximumValue = null,
        enabled = enabled,
        isErrored = outsideBounds,
        colors = colors,
        modifier = modifier,
    )
}

/**
 * Every field other than Minimum is labelled MAXIMUM.
 */
private fun culinaryControlValueLabel(field: CulinaryControlField): String =
    if (field == CulinaryControlField.Minimum) "MINIMUM" else "MAXIMUM"
