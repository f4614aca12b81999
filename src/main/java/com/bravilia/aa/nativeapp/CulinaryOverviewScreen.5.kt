package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the search field's row: a leading glyph, the placeholder while the
// query is empty, the inner text field, and a clear button shown while the
// query is not empty.
@Composable
private fun CulinarySearchFieldContent(
    backgroundColor: Color,
    contentColor: Color,
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    field: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(backgroundColor, RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uf4a5', contentColor, 20)
        // weight(1f) gives the text area all width left after the leading glyph and the clear
        // button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (query.isEmpty()) {
                Text(placeholder, color = contentColor, fontSize = 17.sp)
            }
            // Composed after the placeholder, so the field draws on top of it and takes touches in
            // this box.
            field()
        }
        if (query.isNotEmpty()) {
            // The button's content is only a glyph, so this string serves as its accessibility
            // label.
            val clearLabel = stringResource(R.string.culinary_clear_search)
            // Clearing goes through onQueryChange. Once the caller passes back an empty query,
            // this button disappears and the placeholder returns.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .semantics { contentDescription = clearLabel }
                    .clickable(role = Role.Button) { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uf36e', contentColor, 18)
            }
        }
    }
}
