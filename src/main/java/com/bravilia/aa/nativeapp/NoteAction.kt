/*
 * Draws a circular, tappable glyph button with an optional gradient fill. It dims to 40% opacity
 * when disabled and gives screen readers its label and a button role.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The notes' green gradient (record finish, voice play). */
internal val noteGreenStops = listOf(Color(0xFF22C55E), Color(0xFF16A34A))

/** A round glyph button of the notes composer, named by [label] for accessibility. */
@Composable
internal fun NoteAction(
    label: String,
    glyph: Char,
    tint: Color,
    enabled: Boolean,
    buttonSize: Int = 40,
    iconSize: Int = 20,
    background: Brush? = null,
    click: () -> Unit,
) {
    // Clipping comes before the background, so the fill and the touch ripple stay round. Alpha
    // comes after the background, so a disabled button fades both its fill and its glyph.
    Box(
        Modifier
            .size(buttonSize.dp)
            .clip(CircleShape)
            .then(if (background != null) Modifier.background(background) else Modifier)
            .alpha(if (enabled) 1f else 0.4f)
            .semantics { contentDescription = label }
            .clickable(enabled, role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is drawn at iconSize dp, centred in the buttonSize dp circle, which by default
        // is 20 in 40.
        ReportGlyph(glyph, tint, iconSize)
    }
}
