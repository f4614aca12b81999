/*
 * Lays out a single-row search field decoration in Compose, with a leading glyph, a weighted
 * middle slot and an optional trailing button. All visibility follows the caller-owned query, so
 * the caller must feed each change back in through query for the placeholder and clear button to
 * update.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Decoration of the choice search field: a search glyph, the placeholder while the
// query is empty, the text field itself and a clear button once something is typed.
@Composable
private fun PreorderChoiceSearchDecoration(
    query: String,
    onQueryChange: (String) -> Unit,
    color: Color,
    placeholder: String,
    field: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .padding(start = 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            ReportGlyph('\uf4a5', color, 20)
        }
        Spacer(Modifier.width(5.5.dp))
        // weight(1f) gives this slot all width left after the glyph, the spacer and any clear
        // button, so the field shrinks when the button appears.
        Box(
            Modifier
                .weight(1f)
                .padding(vertical = 7.dp)
        ) {
            // Box stacks its children, so the placeholder, composed first, sits beneath the field
            // drawn after it.
            if (query.isEmpty()) {
                PreorderText(placeholder, color, 17, 21)
            }
            field()
        }
        // Tapping sends "" through onQueryChange; once the caller stores it, this branch drops out
        // and the placeholder returns.
        if (query.isNotEmpty()) {
            // Resolved here in composition because the semantics lambda cannot call stringResource
            // itself.
            val clearLabel = stringResource(R.string.culinary_clear_search)
            Box(
                modifier = Modifier
                    .size(27.dp, 36.dp)
                    .semantics { contentDescription = clearLabel }
                    .clickable(role = Role.Button) { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uf36e', color, 20)
            }
        }
    }
}
