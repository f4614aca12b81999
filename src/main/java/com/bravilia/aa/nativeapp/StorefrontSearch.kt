/*
 * Draws a rounded search pill with a leading glyph, a placeholder, a single-line text field and a
 * clear button, plus an optional Cancel text outside the pill. The query is owned by the caller.
 * Typing and clearing both go through onQueryChange, so the field only shows text once the caller
 * passes it back as query.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The storefront screens' one-line search field, with a clear button and an optional close. */
@Composable
internal fun StorefrontSearch(
    query: String,
    @StringRes placeholder: Int,
    colors: StorefrontColors,
    modifier: Modifier = Modifier,
    font: FontFamily? = null,
    onClose: (() -> Unit)? = null,
    onQueryChange: (String) -> Unit,
) {
    // The outer row holds the pill and the optional Cancel, spaced 8 dp apart.
    Row(modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // weight(1f) lets the pill take whatever width Cancel leaves, so adding onClose narrows
        // the pill instead of pushing Cancel off screen.
        Row(
            Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.searchFill)
                .padding(horizontal = 8.dp),
            Arrangement.spacedBy(6.dp),
            Alignment.CenterVertically,
        ) {
            // The leading glyph is always shown in the hint color at size 15.
            ReportGlyph('\uF4A5', colors.searchHint, 15)
            // The Box overlays the placeholder and the field at the start edge; weight(1f) keeps
            // the clear button pinned to the pill's end.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while the query is empty. The field is composed
                // after it, so the field lies on top and receives taps and input.
                if (query.isEmpty()) Text(stringResource(placeholder), color = colors.searchHint, fontSize = 16.sp, fontFamily = font, maxLines = 1)
                // singleLine keeps Enter from adding line breaks, so the 36 dp pill never has to
                // grow.
                BasicTextField(
                    query,
                    onQueryChange,
                    Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = colors.ink, fontSize = 16.sp, fontFamily = font),
                    cursorBrush = SolidColor(colors.ink),
                )
            }
            // The clear button exists only while there is text, so an empty field shows just the
            // glyph and the placeholder.
            if (query.isNotEmpty()) {
                // Clearing does not reset anything locally. It reports an empty query to the
                // caller, and the button disappears once that empty query comes back.
                Box(Modifier.clickable(role = Role.Button) { onQueryChange("") }) { ReportGlyph('\uF36E', colors.searchHint, 15) }
            }
        }
        // Cancel is shown only when onClose is given; it closes the search without touching the
        // query.
        if (onClose != null) {
            Text(
                stringResource(R.string.cancel),
                Modifier.clickable(role = Role.Button, onClick = onClose),
                color = colors.ink,
                fontSize = 16.sp,
                fontFamily = font,
            )
        }
    }
}
