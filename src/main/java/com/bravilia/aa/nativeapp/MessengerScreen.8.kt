package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field: a single-line text field with a placeholder hint and a clear button,
// coloured from the palette.
@Composable
fun MessageSearchField(query: String, edit: (String) -> Unit, palette: TaskPalette, hint: Int = R.string.messenger_search) {
    // Resolved once so the placeholder and the accessibility description read the same string.
    val hintText = stringResource(hint)
    BasicTextField(
        value = query, onValueChange = edit, singleLine = true,
        textStyle = TextStyle(color = palette.ink, fontSize = 15.sp, fontFamily = storefrontFont),
        cursorBrush = SolidColor(palette.ink),
        modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp)
            .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE3E3EA), RoundedCornerShape(10.dp))
            .semantics { contentDescription = hintText },
        decorationBox = { inner ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 8.dp)) {
                ReportGlyph('\uF4A5', palette.muted, size = 18)
                // weight(1f) gives the text all width left beside the glyphs.
                Box(Modifier.weight(1f)) {
                    // The hint sits in the same Box as the field, so it overlaps the input and
                    // disappears after the first character. inner() is called every time, or the
                    // field would show no editable text.
                    if (query.isEmpty()) Text(hintText, color = palette.muted, fontSize = 15.sp, fontFamily = storefrontFont)
                    inner()
                }
                // The clear button appears only while there is text. edit("") passes through the
                // same callback as typing, so the caller's state empties and the hint returns.
                if (query.isNotEmpty()) {
                    val clearText = stringResource(R.string.report_clear_search)
                    Box(Modifier.size(26.dp).semantics { contentDescription = clearText }
                        .clickable(role = Role.Button, onClick = { edit("") }), contentAlignment = Alignment.Center) {
                        ReportGlyph('\uF36E', palette.muted, size = 16)
                    }
                }
            }
        },
    )
}
