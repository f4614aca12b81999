/*
 * Draws a rounded, full-width bar that runs onClick when tapped, taking its colours from the
 * nearest LocalKitchenColors.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The full-width cancel button that closes a kitchen sheet. */
@Composable
internal fun BottomSheetCancelButton(text: String, onClick: () -> Unit) {
    val colors = LocalKitchenColors.current
    // The order of the modifiers matters. The top padding sits outside the shape. Clip comes
    // before background and clickable, so the fill and the ripple follow the rounded corners. The
    // last padding lies inside the click area, so the whole bar is tappable.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.accent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
