/*
 * Draws a tappable text label that acts as an action button. A Box handles the minimum touch
 * height, button semantics and clicks, and centers a PreorderText whose color is dimmed while the
 * action is disabled.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * action runs only while enabled is true. The caller's modifier is applied first, ahead of the
 * height, click and padding modifiers.
 */
@Composable
fun CulinaryAdminAction(
    labelRes: Int,
    color: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = action,
            )
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        PreorderText(
            stringResource(labelRes),
            if (enabled) color else color.copy(alpha = 0.4f),
            17,
            21,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center,
        )
    }
}
