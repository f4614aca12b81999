package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val pickingOrange = Color(0xFFEF861C)
private val pickingGreen = Color(0xFF22B866)

/**
 * When enabled is false, only clicks stop. The colours stay the same, so a disabled action looks
 * like an active one.
 */
@Composable
private fun PickingAction(
    value: Boolean,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    val tone = if (value) pickingGreen else pickingOrange
    // Selected draws white content on a solid tone fill. Unselected draws tone-coloured content on
    // the same tone at 9% alpha.
    val content = if (selected) Color.White else tone
    // The clip comes before background and clickable, so both the fill and the press ripple follow
    // the 12dp rounded corners.
    Box(
        modifier = modifier
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) tone else tone.copy(alpha = 0.09f))
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The glyph and the label both switch on value and share the content colour.
            ReportGlyph(if (value) '\uF3FF' else '\uF405', content, 18)
            Text(
                text = stringResource(if (value) R.string.picking_done else R.string.picking_not_done),
                color = content,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
