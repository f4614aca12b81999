/*
 * Renders a single-line search field for preorder choices, whose inner layout is drawn by
 * PreorderChoiceSearchDecoration through the decorationBox slot. The caller owns the text: value
 * flows in and edits go out through onValueChange, so the field changes only when the caller
 * passes the new string back. One localized label serves as both accessibility description and
 * empty-field placeholder.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun PreorderChoiceSearch(
    value: String,
    onValueChange: (String) -> Unit,
    colors: PreorderColors
) {
    // Resolved once so the semantics description and the placeholder always show the same string.
    val label = stringResource(R.string.culinary_preorder_choice_search)
    // Placeholder text is dimmed differently in dark mode
    val placeholderColor = if (colors.dark) Color(0x99EBEBF5) else colors.secondary
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
            .background(Color(0x1F767680), RoundedCornerShape(9.dp))
            .semantics { contentDescription = label },
        textStyle = preorderTextStyle(colors.title, 17, 21),
        singleLine = true,
        cursorBrush = SolidColor(colors.calendarAccent),
        decorationBox = { innerTextField ->
            PreorderChoiceSearchDecoration(value, onValueChange, placeholderColor, label, innerTextField)
        }
    )
}

@Composable
private fun PreorderChoiceSearchDecoration(
    value: String,
    onValueChange: (String) -> Unit,
    textColor: Color,
    label: String,
    innerTextField: @Composable () -> Unit
) {
    Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
        // Show the label as a placeholder while the field is empty
        if (value.isEmpty()) {
            // Drawn before innerTextField in the Box, so typed text layers above it, and both
            // share the Box's inner padding.
            BasicText(text = label, style = TextStyle(color = textColor))
        }
        innerTextField()
    }
}
