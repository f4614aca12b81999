package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Bordered, clickable selector card: a glyph in a tinted box, a label above a value,
// and a trailing chevron glyph.
@Composable
private fun PreorderSelector(
    label: String,
    value: String,
    icon: Char,
    colors: PreorderColors,
    enabled: Boolean,
    valueColor: Color = colors.title,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // rounded corners. Padding comes last, so the padded area also takes taps. When enabled is
    // false, taps are ignored but nothing here changes the card's look.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(colors.background)
            .border(0.6.dp, colors.border.copy(0.5f), RoundedCornerShape(15.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.6.dp, vertical = 14.25.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18 sp glyph sits centered in this 36 dp box.
        Box(
            modifier = Modifier.size(36.dp).background(colors.calendarAccent.copy(0.1f), RoundedCornerShape(10.8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(icon, colors.calendarAccent, size = 18)
        }
        Spacer(Modifier.width(11.dp))
        // The weight makes the text column take the leftover width, keeping the trailing glyph
        // pinned to the end even when the value text is long.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PreorderText(label, colors.secondary, 15, lineHeight = 18, weight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // valueColor defaults to colors.title.
            PreorderText(value, valueColor, 17, lineHeight = 21, weight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(6.dp))
        Box(Modifier.size(15.dp), contentAlignment = Alignment.Center) {
            ReportGlyph('\uf5d5', colors.secondary, size = 15)
        }
    }
}
