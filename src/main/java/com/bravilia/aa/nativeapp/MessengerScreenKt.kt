/*
 * Lays out a search field's row: a leading glyph slot, a text area that stacks a placeholder under
 * the editable text, and a clear control. The query state lives with the caller, and clearing only
 * reports an empty string through onQueryChange.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The content of the messenger search field, which lays out the leading icon,
// the placeholder or typed text, and the clear button.
@Composable
private fun MessengerSearchFieldContent(
    showIcon: Boolean,
    iconSize: Dp,
    query: String,
    onQueryChange: (String) -> Unit,
    tint: Color,
    placeholder: String,
    textStyle: TextStyle,
    innerTextField: @Composable () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon slot collapses to zero size when no icon is shown.
        Box(
            modifier = Modifier
                .padding(start = 6.dp, top = 8.dp, bottom = 8.dp)
                .size(if (showIcon) iconSize else 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // The box keeps its 6dp start and 8dp vertical padding even when hidden, because size
            // is applied after padding.
            if (showIcon) {
                ReportGlyph('\uF4A5', tint, 20)
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 5.5.dp, vertical = 8.dp)
        ) {
            // Drawn before innerTextField, so the editable text paints over the placeholder in the
            // same box.
            if (query.isEmpty()) {
                BasicText(placeholder, style = textStyle.copy(color = tint))
            }
            innerTextField()
        }
        if (query.isNotEmpty()) {
            val clearLabel = stringResource(R.string.report_clear_search)
            // Because padding follows clickable, the tappable area includes the padding around the
            // glyph.
            Box(
                modifier = Modifier
                    .semantics { contentDescription = clearLabel }
                    .clickable(role = Role.Button) { onQueryChange("") }
                    .padding(top = 8.dp, end = 5.dp, bottom = 8.dp)
                    .size(iconSize),
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph('\uF36E', tint, 20)
            }
        }
    }
}
