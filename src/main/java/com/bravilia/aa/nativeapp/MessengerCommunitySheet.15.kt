package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Clickable rounded icon; the gradient, when given, replaces the solid fill.
@Composable
private fun CommunityIcon(
    icon: Char,
    label: Int,
    fill: Color,
    color: Color,
    enabled: Boolean,
    description: String? = null,
    size: Dp = 44.dp,
    rounded: Dp = 12.dp,
    glyphSize: Int = 18,
    gradient: Brush? = null,
    open: () -> Unit,
) {
    // An explicit description wins; the label resource is only looked up when description is null.
    val contentLabel = description ?: stringResource(label)
    val br = gradient
    // Order matters: size fixes the bounds, then clip comes before background and clickable, so
    // the fill or gradient and the press ripple both stay inside the rounded corners.
    val baseModifier = Modifier
        .size(size)
        .clip(RoundedCornerShape(rounded))
        .let { it.then(br?.let { brush -> Modifier.background(brush) } ?: Modifier.background(fill)) }
        .semantics { contentDescription = contentLabel }
        .clickable(enabled = enabled, role = Role.Button, onClick = open)
    Box(
        modifier = baseModifier,
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(icon, color, glyphSize)
    }
}
