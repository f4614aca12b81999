/*
 * Draws a 44 dp icon button showing a glyph, which fades when disabled and gives screen readers
 * its label as the description.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun DynamicsIcon(
    glyph: Char,
    size: Int,
    label: String,
    color: Color,
    open: () -> Unit,
    enabled: Boolean = true
) {
    val modifier = Modifier.size(44.dp)
    // Passing false keeps the children's semantics separate rather than merged into this node.
    val modifier1 = modifier.semantics(false) { contentDescription = label }
    IconButton(onClick = open, modifier = modifier1, enabled = enabled) {
        // The glyph is drawn at 45% alpha when the button is disabled and fully opaque when
        // enabled.
        ReportGlyph(glyph, color.copy(alpha = if (enabled) 1.0f else 0.45f), size)
    }
}
