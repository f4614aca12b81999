/*
 * Draws a fixed-size map action button with its icon centred and its label resource as the
 * accessibility description; taps reach the caller's action only while enabled.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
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

// Map colours and the StorefrontMapAction composable, a labelled clickable icon button.
private val mapAccent = Color(0xFF6DA544)
private val mapActionBlue = Color(0xFF007AFF)

@Composable
fun StorefrontMapAction(
    icon: Char,
    label: Int,
    enabled: Boolean = true,
    action: () -> Unit
) {
    // The label is a string resource id, resolved here during composition so the text can serve as
    // the content description below.
    val description = stringResource(label)
    Box(
        modifier = Modifier
            .width(42.dp)
            .height(44.dp)
            .semantics { contentDescription = description }
            .clickable(
                enabled = enabled,
                onClick = action,
                role = Role.Button
            ),
        contentAlignment = Alignment.Center
    ) {
        // A disabled button keeps the same blue at 35% alpha, so the dimmed icon shows that taps
        // are ignored.
        ReportGlyph(
            icon,
            if (enabled) mapActionBlue else mapActionBlue.copy(alpha = .35f),
            22
        )
    }
}
