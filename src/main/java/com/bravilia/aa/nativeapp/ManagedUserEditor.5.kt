package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Labelled single-line field with an optional fixed prefix, a leading icon and a caption below.
 * Only KeyboardType.Password masks the text; every other keyboard type shows it plainly.
 */
@Composable
private fun EditorInput(
    title: String,
    value: String,
    placeholder: String,
    palette: TaskPalette,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    prefix: String? = null,
    caption: String? = null,
    icon: Char? = null,
    change: (String) -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EditorText(title, palette.muted, 14, FontWeight.Medium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (prefix != null) {
                // The prefix is a separate box, not part of the value or editable. It shares the
                // 48.dp minimum height and shape so it lines up with the field.
                Box(
                    Modifier.heightIn(min = 48.dp)
                        .background(Color(if (palette.dark) 0xFF3A3A3C else 0xFFE5E5EA), shape)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) { EditorText(prefix, palette.ink, 16, FontWeight.Medium) }
            }
            // The field takes all width left after the prefix.
            BasicTextField(
                value = value,
                onValueChange = change,
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(
                    color = palette.ink,
                    fontFamily = storefrontFont,
                    fontSize = 15.sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                visualTransformation = if (keyboard == KeyboardType.Password) {
                    // Masking is tied to the keyboard type rather than a separate flag, so a
                    // password field must pass KeyboardType.Password.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(appBrandAccent(palette.dark)),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(getEditorInputFill(palette), shape)
                            .padding(horizontal = 12.dp)
                    ) {
                        if (icon != null) ReportGlyph(icon, palette.muted, 16)
                        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn only while the value is empty, and before
                            // inner() so the field paints over it. It disappears on the first
                            // typed character.
                            if (value.isEmpty()) Text(
                                placeholder,
                                color = palette.muted.copy(alpha = 0.72f),
                                fontSize = 15.sp,
                                fontFamily = storefrontFont,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            // The decoration box must call inner() exactly once, or the editable
                            // text is not shown.
                            inner()
                        }
                    }
                }
            )
        }
        // The caption row is omitted entirely when null, so no spacing is added.
        if (caption != null) {
            EditorText(caption, palette.muted.copy(alpha = 0.72f), 12)
        }
    }
}
