/*
 * Renders the heading over one filter in the filters sheet. It is a 16-unit glyph in the icon's
 * own tint beside the label in the sheet's ink colour, with an 8 dp gap below it before the
 * filter's inputs.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The heading of one filter in the filters sheet: its tinted glyph and label. */
@Composable
internal fun CatalogFilterLabel(@StringRes label: Int, icon: CatalogFilterIcon, colors: CatalogFilterColors) {
    Row(Modifier.padding(bottom = 8.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // The glyph uses icon.tint rather than any CatalogFilterColors value, so the icon's colour
        // does not follow the sheet palette.
        ReportGlyph(icon.symbol, icon.tint, 16)
        Text(stringResource(label), color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
    }
}
