package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Only reports taps through select; the shown value changes only when the caller passes a new one.
 */
@Composable
private fun EditorChoice(
    title: String,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    select: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        EditorText(title, palette.muted, sizeSp = 14, weight = FontWeight.Medium)
        // Clip comes before background and clickable so the fill and ripple follow the rounded
        // corners; padding comes after clickable so the inset area still takes taps. The 48dp
        // minimum keeps a usable touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.editorInputFill)
                .clickable(enabled = enabled, role = Role.Button, onClick = select)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the value all spare width, so the glyph stays at the trailing edge.
            EditorText(value, palette.ink, sizeSp = 15, modifier = Modifier.weight(1f))
            ReportGlyph('\uf5d5', palette.muted, fontSize = 13)
        }
    }
}

@Composable
private fun EditorToggle(
    title: String,
    value: Boolean,
    palette: TaskPalette,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EditorText(title, palette.ink, sizeSp = 14, modifier = Modifier.weight(1f))
        // Only the checked colors are overridden; unchecked and disabled states keep the Switch
        // defaults.
        Switch(
            checked = value,
            onCheckedChange = change,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = editorGreen,
            ),
        )
    }
}
