package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single-line text input for one organization setting, labelled for accessibility by field.label.
 */
@Composable
internal fun PlatformOrganizationSettingInput(
    field: PlatformSettingField,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (String) -> Unit
) {
    // Color fields turn off autocorrect and show the hex placeholder while empty.
    val boolean = field.type == "color"
    val shape = RoundedCornerShape(10.dp)
    // Types other than number and url, including color, use the plain text keyboard.
    val keyboardType = when (field.type) {
        "number" -> KeyboardType.Decimal
        "url" -> KeyboardType.Uri
        else -> KeyboardType.Text
    }
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        modifier = modifier
            .background(Color(if (palette.dark) 0xFF2C2C2E else 0xFFF2F2F7), shape)
            .padding(12.dp)
            .semantics { contentDescription = field.label },
        textStyle = TextStyle(
            color = palette.ink,
            fontFamily = storefrontFont,
            fontSize = 16.sp,
            lineHeight = 20.sp
        ),
        cursorBrush = SolidColor(Color(0xFF007AFF)),
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = !boolean,
            imeAction = ImeAction.Done
        ),
        decorationBox = { textField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Hex placeholder for empty color settings
                if (boolean && value.isEmpty()) {
                    Text(
                        "#RRGGBB",
                        color = platformOrganizationTertiary(palette.dark),
                        fontSize = 16.sp,
                        lineHeight = 20.sp
                    )
                }
                // The text field is drawn after the placeholder so typed text and the cursor sit
                // on top of it.
                textField()
            }
        }
    )
}

@Composable
internal fun PlatformOrganizationColorSwatch(value: String, palette: TaskPalette) {
    // Accepts RRGGBB or AARRGGBB, with or without a leading '#'
    val parsed = value.trim().removePrefix("#").let { hex ->
        when (hex.length) {
            // Six digits get an opaque alpha prefix so Color(Long) reads ARGB, e.g. "00FF00"
            // becomes 0xFF00FF00; eight digits are taken as AARRGGBB.
            6 -> "FF$hex"
            8 -> hex
            else -> null
        }?.toLongOrNull(16)?.let { Color(it) }
    }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(parsed ?: Color.Transparent, shape)
            .border(1.dp, palette.border, shape),
        contentAlignment = Alignment.Center
    ) {
        // Any value that is not 6 or 8 hex digits leaves the swatch transparent and shows this
        // glyph instead.
        if (parsed == null) {
            ReportGlyph('\uF78E', platformOrganizationTertiary(palette.dark), 18, Modifier, false)
        }
    }
}
